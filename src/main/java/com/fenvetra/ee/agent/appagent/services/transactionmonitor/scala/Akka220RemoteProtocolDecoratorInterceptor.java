/*
 * Runs at the start of an intercepted method and attaches a pending correlation string to the
 * intercepted context object. onMethodBegin takes the correlation waiting on this thread from
 * ExitCallCorrelator, turns it into bytes, and drives three classes loaded through the context
 * object's own class loader. A static call on the first class turns the bytes into an object. A
 * factory-made helper consumes that object and yields a result, and a factory-made tracer consumes
 * that result and yields the value finally passed to the context. Loaded classes are cached per
 * thread and per class loader, reflective argument arrays are reused per thread, and no state is
 * carried from onMethodBegin to onMethodEnd.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public class Akka220RemoteProtocolDecoratorInterceptor extends AbstractBciInterceptor {
    private static final String interceptorName;
    private static final String interceptorDescription;
    private static final int interceptorId;
    private static Logger logger;
    private static final String injectorClassName;
    private static final String helperClassName;
    private static final String tracerClassName;
    /**
     * Per-thread argument array reused for each one-argument reflective call; only slot 0 is
     * written here, and the finally block in onMethodBegin clears it so the thread does not keep
     * the payload or results reachable.
     */
    private static final ThreadLocal<Object[]> argsCache;
    /**
     * Per-thread parameter-type array paired with argsCache; before each call slot 0 must hold the
     * declared type matching the value in argsCache slot 0.
     */
    private static final ThreadLocal<Class<?>[]> typesCache;
    /**
     * Per-thread argument array for the tracer call, where only slot 1 is written and cleared
     * here; other slots keep whatever the cache factory placed in them.
     */
    private static final ThreadLocal<Object[]> secondArgsCache;
    private static final ThreadLocal<Class<?>[]> secondTypesCache;
    /**
     * Per-thread map from class loader to a name-keyed class cache, so one class name can resolve
     * to different classes in different loaders and lookups need no locking.
     */
    private static final ThreadLocal<Map<ClassLoader, Map<String, WeakReference<Class<?>>>>> classCache;
    /**
     * Text constants used by position: log messages, the charset name at index 13 and the
     * reflective method names used by onMethodBegin.
     */
    private static final String[] encodedStrings;

    @Override
    public Object onMethodBegin(Object context, String className, String methodName, Object[] params, int transformationId) {
        logger.debug(encodedStrings[3]);
        // Consumes the correlation pending for this thread; null means nothing needs attaching, so
        // the method returns before touching any cache.
        String request = ExitCallCorrelator.popTakenCorrelation();
        if (request == null) {
            logger.debug(encodedStrings[10]);
            return null;
        }
        // Fetching the four reused arrays once keeps the reflective calls below from allocating
        // new arrays on each interception.
        Class<?>[] nestedTypes = typesCache.get();
        Object[] nestedArgs = argsCache.get();
        Class<?>[] nestedSecondTypes = secondTypesCache.get();
        Object[] nestedSecondArgs = secondArgsCache.get();
        Object instance = null;
        byte[] payload;
        try {
            // Uses the charset named by encodedStrings[13]; an unsupported name lands in the catch
            // and abandons the call with only an error log.
            payload = request.getBytes(encodedStrings[13]);
        } catch (Exception exception) {
            logger.error(encodedStrings[5]);
            return null;
        }
        // Classes are resolved through the context object's loader, so the classes found are the
        // ones visible to the intercepted code rather than to the agent.
        Map<String, WeakReference<Class<?>>> loaderCache = this.getClassLoaderCache(context.getClass().getClassLoader());
        ClassLoader classLoader = context.getClass().getClassLoader();
        if (logger.isDebugEnabled()) {
            logger.debug(encodedStrings[7] + classLoader);
        }
        Class<?> injectorClass = this.loadCachedClass(loaderCache, injectorClassName, classLoader);
        Class<?> helperClass = this.loadCachedClass(loaderCache, helperClassName, classLoader);
        Class<?> tracerClass = this.loadCachedClass(loaderCache, tracerClassName, classLoader);
        // If any class failed to load, the whole step is skipped; loadCachedClass has already
        // logged the failure.
        if (injectorClass != null && helperClass != null && tracerClass != null) {
            try {
                // Step one is a static call on the first class that converts the raw bytes into an
                // object; a null result stops the chain without logging.
                nestedTypes[0] = byte[].class;
                nestedArgs[0] = payload;
                Object injected = ReflectionHelper.invokeStaticMethod(injectorClass, injectorClass, encodedStrings[8], nestedTypes, nestedArgs);
                if (injected != null) {
                    // The helper and the tracer are each obtained through a no-argument static
                    // method on their class, named by encodedStrings[12].
                    Object helper = ReflectionHelper.invokeStaticMethod(helperClass, helperClass, encodedStrings[12],
                            ReflectionHelper.DEFAULT_PARAM_TYPES, ReflectionHelper.DEFAULT_ARGS);
                    if (helper != null) {
                        // Slot 0 is overwritten with the object from step one and typed as the
                        // first loaded class, so the helper method is looked up by that exact
                        // parameter type.
                        nestedTypes[0] = injectorClass;
                        nestedArgs[0] = injected;
                        ReflectionHelper.invokeWithArgs(helper, encodedStrings[9], nestedTypes, nestedArgs);
                        // The helper and the tracer both give their output through the same
                        // no-argument method name, encodedStrings[11], after being fed their
                        // input.
                        Object helperResult = ReflectionHelper.invokeMethod(helper, encodedStrings[11]);
                        if (helperResult != null) {
                            Object tracer = ReflectionHelper.invokeStaticMethod(tracerClass, tracerClass, encodedStrings[12],
                                    ReflectionHelper.DEFAULT_PARAM_TYPES, ReflectionHelper.DEFAULT_ARGS);
                            if (tracer != null) {
                                // The tracer call uses the second pair of arrays and puts the
                                // helper result in slot 1, typed by its runtime class, so method
                                // lookup matches that concrete class.
                                nestedSecondTypes[1] = helperResult.getClass();
                                nestedSecondArgs[1] = helperResult;
                                ReflectionHelper.invokeWithArgs(tracer, encodedStrings[15], nestedSecondTypes, nestedSecondArgs);
                                Object tracerResult = ReflectionHelper.invokeMethod(tracer, encodedStrings[11]);
                                nestedTypes[0] = tracerResult.getClass();
                                nestedArgs[0] = tracerResult;
                                // This is the only call that reaches the intercepted context
                                // object itself, passing the tracer's output through method
                                // encodedStrings[6].
                                ReflectionHelper.invokeWithArgs(context, encodedStrings[6], nestedTypes, nestedArgs);
                                logger.debug(encodedStrings[16] + request);
                            }
                        }
                    }
                }
            } catch (ReflectionException2 reflectionException) {
                // Ignorable reflection failures return without logging; others log a one-line
                // error plus the stack trace at debug level.
                if (!reflectionException.isIgnorable()) {
                    logger.error(encodedStrings[14] + reflectionException);
                    logger.debug(encodedStrings[4], reflectionException);
                }
                return null;
            } catch (Exception exception) {
                // Any other exception is logged the same way and swallowed, so nothing propagates
                // out of onMethodBegin.
                logger.error(encodedStrings[14] + exception);
                logger.debug(encodedStrings[4], exception);
                return null;
            } finally {
                // Clearing the written slots on every exit path stops the thread-local arrays from
                // pinning the payload, the loaded classes or their results between calls.
                nestedTypes[0] = null;
                nestedArgs[0] = null;
                nestedSecondTypes[1] = null;
                nestedSecondArgs[1] = null;
            }
            // Null is returned on every path, so onMethodEnd receives no state from this method.
            return null;
        }
        return null;
    }

    @Override
    public void onMethodEnd(Object state, Object invokedObject, String className, String methodName, Object[] params, Throwable thrown, Object returnValue, int transformationId) {
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return interceptorName;
    }

    @Override
    public String getDescription() {
        return interceptorDescription;
    }

    /**
     * Asks the engine to hand the intercepted method's return value to onMethodEnd, which ignores
     * it.
     */
    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    /**
     * Returns the cached class while its weak reference is live, otherwise loads and initializes
     * it with Class.forName and caches it under its own name; on failure it logs and returns null,
     * and because nothing is cached the next call retries the load.
     */
    private Class<?> loadCachedClass(Map<String, WeakReference<Class<?>>> cache, String className, ClassLoader classLoader) {
        Class<?> cachedClazz = null;
        WeakReference<Class<?>> weakRef = cache.get(className);
        if (weakRef != null) {
            // A cleared weak reference yields null here and falls through to a fresh load, so a
            // collected class is never handed back.
            cachedClazz = (Class)weakRef.get();
        }
        if (cachedClazz == null) {
            try {
                cachedClazz = Class.forName(className, true, classLoader);
                cache.put(cachedClazz.getName(), new WeakReference<Class<?>>(cachedClazz));
            } catch (Exception e) {
                logger.error(encodedStrings[2] + className + encodedStrings[0] + e);
                logger.debug(encodedStrings[1], e);
            }
        }
        return cachedClazz;
    }

    /**
     * Creates the name cache for a loader the first time that loader is seen; because classCache
     * is thread-local, each thread builds its own cache for the same loader.
     */
    private Map<String, WeakReference<Class<?>>> getClassLoaderCache(ClassLoader classLoader) {
        Map<ClassLoader, Map<String, WeakReference<Class<?>>>> map = classCache.get();
        Map<String, WeakReference<Class<?>>> loaderCache = map.get(classLoader);
        if (loaderCache == null) {
            loaderCache = new WeakHashMap<>();
            map.put(classLoader, loaderCache);
        }
        return loaderCache;
    }

    private static char[] toEncodedChars(String line) {
        char[] chars = line.toCharArray();
        // Only single-character input gets an extra XOR with 14 ahead of decodeChars; longer
        // strings pass through unchanged.
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 14);
        }
        return chars;
    }

    // XOR-decodes an obfuscated string constant with a repeating five-value key
    private static String decodeChars(char[] chars) {
        int length = chars.length;
        for (int i = 0; i < length; ++i) {
            int keyMask;
            switch (i % 5) {
                case 0: {
                    keyMask = 19;
                    break;
                }
                case 1: {
                    keyMask = 28;
                    break;
                }
                case 2: {
                    keyMask = 115;
                    break;
                }
                case 3: {
                    keyMask = 75;
                    break;
                }
                default: {
                    keyMask = 14;
                    break;
                }
            }
            chars[i] = (char)(chars[i] ^ keyMask);
        }
        return new String(chars).intern();
    }

    static {
        // Each constant is decoded once during class initialization and interned; encodedStrings
        // is assigned only after all seventeen slots are filled.
        String[] stringArray = new String[17];
        injectorClassName = Akka220RemoteProtocolDecoratorInterceptor.decodeChars(Akka220RemoteProtocolDecoratorInterceptor.toEncodedChars(""));
        interceptorName = Akka220RemoteProtocolDecoratorInterceptor.decodeChars(Akka220RemoteProtocolDecoratorInterceptor.toEncodedChars(""));
        tracerClassName = Akka220RemoteProtocolDecoratorInterceptor.decodeChars(Akka220RemoteProtocolDecoratorInterceptor.toEncodedChars(""));
        interceptorDescription = Akka220RemoteProtocolDecoratorInterceptor.decodeChars(Akka220RemoteProtocolDecoratorInterceptor.toEncodedChars(""));
        helperClassName = Akka220RemoteProtocolDecoratorInterceptor.decodeChars(Akka220RemoteProtocolDecoratorInterceptor.toEncodedChars(""));
        stringArray[0] = Akka220RemoteProtocolDecoratorInterceptor.decodeChars(Akka220RemoteProtocolDecoratorInterceptor.toEncodedChars(""));
        stringArray[1] = Akka220RemoteProtocolDecoratorInterceptor.decodeChars(Akka220RemoteProtocolDecoratorInterceptor.toEncodedChars(""));
        stringArray[2] = Akka220RemoteProtocolDecoratorInterceptor.decodeChars(Akka220RemoteProtocolDecoratorInterceptor.toEncodedChars(""));
        stringArray[3] = Akka220RemoteProtocolDecoratorInterceptor.decodeChars(Akka220RemoteProtocolDecoratorInterceptor.toEncodedChars(""));
        stringArray[4] = Akka220RemoteProtocolDecoratorInterceptor.decodeChars(Akka220RemoteProtocolDecoratorInterceptor.toEncodedChars(""));
        stringArray[5] = Akka220RemoteProtocolDecoratorInterceptor.decodeChars(Akka220RemoteProtocolDecoratorInterceptor.toEncodedChars(""));
        stringArray[6] = Akka220RemoteProtocolDecoratorInterceptor.decodeChars(Akka220RemoteProtocolDecoratorInterceptor.toEncodedChars(""));
        stringArray[7] = Akka220RemoteProtocolDecoratorInterceptor.decodeChars(Akka220RemoteProtocolDecoratorInterceptor.toEncodedChars(""));
        stringArray[8] = Akka220RemoteProtocolDecoratorInterceptor.decodeChars(Akka220RemoteProtocolDecoratorInterceptor.toEncodedChars(""));
        stringArray[9] = Akka220RemoteProtocolDecoratorInterceptor.decodeChars(Akka220RemoteProtocolDecoratorInterceptor.toEncodedChars(""));
        stringArray[10] = Akka220RemoteProtocolDecoratorInterceptor.decodeChars(Akka220RemoteProtocolDecoratorInterceptor.toEncodedChars(""));
        stringArray[11] = Akka220RemoteProtocolDecoratorInterceptor.decodeChars(Akka220RemoteProtocolDecoratorInterceptor.toEncodedChars(""));
        stringArray[12] = Akka220RemoteProtocolDecoratorInterceptor.decodeChars(Akka220RemoteProtocolDecoratorInterceptor.toEncodedChars(""));
        stringArray[13] = Akka220RemoteProtocolDecoratorInterceptor.decodeChars(Akka220RemoteProtocolDecoratorInterceptor.toEncodedChars(""));
        stringArray[14] = Akka220RemoteProtocolDecoratorInterceptor.decodeChars(Akka220RemoteProtocolDecoratorInterceptor.toEncodedChars(""));
        stringArray[15] = Akka220RemoteProtocolDecoratorInterceptor.decodeChars(Akka220RemoteProtocolDecoratorInterceptor.toEncodedChars(""));
        stringArray[16] = Akka220RemoteProtocolDecoratorInterceptor.decodeChars(Akka220RemoteProtocolDecoratorInterceptor.toEncodedChars(""));
        encodedStrings = stringArray;
        // The id is the ordinal of this interceptor's entry in the registry enum, so reordering
        // that enum changes what getInterceptorId returns.
        interceptorId = FastInterceptorClassRegistry.Id.Akka220RemoteProtocolTransactionDecorator.ordinal();
        logger = Logger.getLogger(Akka220RemoteProtocolDecoratorInterceptor.decodeChars(Akka220RemoteProtocolDecoratorInterceptor.toEncodedChars("")));
        // These ThreadLocal subclasses must supply non-null initial values, since onMethodBegin
        // indexes the arrays and getClassLoaderCache uses the map without null checks.
        argsCache = new ArgsCacheFactory();
        typesCache = new TypesCacheFactory();
        secondArgsCache = new SecondArgsCacheFactory();
        secondTypesCache = new SecondTypesCacheFactory();
        classCache = new ClassCacheFactory();
    }
}
