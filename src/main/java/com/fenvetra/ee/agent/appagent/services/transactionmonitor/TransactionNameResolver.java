/*
 * Works out a transaction name and an exit name for a target class by reflection, in one of three
 * ways. resolveWithContext loads a helper class through the target's class loader, calls a static
 * accessor and then an id and an attributes method on the result, and reads a name field from the
 * job or from a nested field of the context. resolveFromPath and the three-argument constructor
 * call a no-argument path method and strip a leading slash unless preserveSlash is set. Looked-up
 * Methods are cached per class in static caches shared by all instances. Each strategy has its own
 * static switch that, after one failure, sends every later call straight to the fallback of the
 * simple class name and DEFAULT_NAME.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractInterceptContext;
import com.fenvetra.ee.agent.util.DefaultValues;
import com.fenvetra.ee.agent.util.reflect.ReflectUtil;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.util.collections.Cache;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class TransactionNameResolver extends AbstractInterceptContext implements TransactionNameContext {
    public static boolean controlFlag;

    /**
     * Names of fields, a method and a class that the resolution methods read or load by
     * reflection.
     */
    public static final String NAME_FIELD = xorDecode(toXorChars(""));
    public static final String CONTEXT_FIELD = xorDecode(toXorChars(""));
    public static final String GET_PATH_METHOD = xorDecode(toXorChars(""));
    public static final String TARGET_NAME_FIELD = xorDecode(toXorChars(""));
    public static final String LOADER_CLASS_NAME = xorDecode(toXorChars(""));
    public static final String DEFAULT_NAME = xorDecode(toXorChars(""));
    public static final String NESTED_NAME_FIELD = xorDecode(toXorChars(""));

    /**
     * Log messages plus the method names used by resolveWithContext (indices 10, 12 and 14),
     * looked up by position.
     */
    private static final String[] strings = new String[]{
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars(""))
    };

    private static final Logger LOGGER = Logger.getLogger(xorDecode(toXorChars("")));

    /**
     * Path methods found by resolveFromPath, keyed by the job's runtime class.
     */
    private static Cache<Class, Method> pathMethodCache = new Cache<>(4);
    /**
     * Path methods found by the three-argument constructor, kept apart from resolveFromPath's
     * cache.
     */
    private static Cache<Class, Method> constructorPathMethodCache = new Cache<>(4);
    /**
     * Caches for the three methods of the class loaded in resolveWithContext, keyed by that loaded
     * class, so each class loader's copy gets its own entry.
     */
    private static Cache<Class, Method> instanceMethodCache = new Cache<>(4);
    private static Cache<Class, Method> nameMethodCache = new Cache<>(4);
    private static Cache<Class, Method> attributesMethodCache = new Cache<>(4);

    /**
     * When set, a path that starts with '/' is kept whole instead of losing its first character.
     */
    public static boolean preserveSlash;
    /**
     * One-way switches, one per strategy; nothing in this class resets them, clearCaches included,
     * so after a failure only the fallback names are produced.
     */
    private static AtomicBoolean reflectionDisabled = new AtomicBoolean(false);
    private static AtomicBoolean pathLookupDisabled = new AtomicBoolean(false);
    private static AtomicBoolean constructorLookupDisabled = new AtomicBoolean(false);

    private Class targetClass;

    private String resolvedName;
    private String exitName;

    /**
     * Starts as an empty map so getAttributes has a map even when resolveWithContext never runs or
     * fails.
     */
    private Map<String, String[]> attributes = DefaultValues.newStringArrayMap();
    private Object context;

    public TransactionNameResolver() {
    }

    /**
     * Empties the method caches only; strategies already disabled stay disabled.
     */
    public static void clearCaches() {
        constructorPathMethodCache.clear();
        pathMethodCache.clear();
        instanceMethodCache.clear();
        nameMethodCache.clear();
        attributesMethodCache.clear();
    }

    @Override
    public void resetState() {
        this.targetClass = null;
        this.resolvedName = null;
        this.exitName = null;
        this.attributes = DefaultValues.newStringArrayMap();
        this.context = null;
    }

    public TransactionNameResolver resolveWithContext(Class cls, Object job, Object context) {
        // preserveSlash is read once so the whole call sees one value even if the static flag
        // changes meanwhile.
        boolean preserve = preserveSlash;
        this.targetClass = cls;
        this.context = context;
        // After an earlier failure the reflective lookup is skipped entirely and the simple class
        // name stands in as the exit name.
        if (reflectionDisabled.get()) {
            this.resolvedName = DEFAULT_NAME;
            this.exitName = cls.getSimpleName();
            return this;
        }
        try {
            Method usageMethod;
            Method idMethod;

            // For a class from the bootstrap loader getClassLoader returns null; the resulting
            // NullPointerException falls into the generic catch and disables this strategy.
            Class customContextClass = cls.getClassLoader().loadClass(LOADER_CLASS_NAME);
            usageMethod = instanceMethodCache.get(customContextClass);
            if (usageMethod == null) {
                usageMethod = customContextClass.getMethod(strings[12]);
                instanceMethodCache.put(customContextClass, usageMethod);
            }
            idMethod = nameMethodCache.get(customContextClass);
            if (idMethod == null) {
                idMethod = customContextClass.getMethod(strings[14]);
                nameMethodCache.put(customContextClass, idMethod);
            }
            Method attributeMethod = attributesMethodCache.get(customContextClass);
            if (attributeMethod == null) {
                attributeMethod = customContextClass.getMethod(strings[10]);
                attributesMethodCache.put(customContextClass, attributeMethod);
            }
            // The accessor is static, so it is invoked with a null receiver.
            Object usage = usageMethod.invoke(null);
            // A result that is not a String or a Map makes the cast throw; the generic catch below
            // handles it.
            String usageId = (String) idMethod.invoke(usage, ReflectUtil.NO_ARGUMENTS);
            this.attributes = (Map) attributeMethod.invoke(usage, ReflectUtil.NO_ARGUMENTS);
            this.exitName = usageId;
        } catch (NoSuchMethodException e) {
            LOGGER.warn(strings[9] + e);
            this.exitName = cls.getSimpleName();
            reflectionDisabled.set(true);
        } catch (ClassNotFoundException e) {
            LOGGER.warn(strings[8] + e);
            this.exitName = cls.getSimpleName();
            reflectionDisabled.set(true);
        } catch (Exception e) {
            LOGGER.warn(strings[7], e);
            this.exitName = cls.getSimpleName();
            reflectionDisabled.set(true);
        }
        // With no job the default name is set, and the method returns unless preserve is set, in
        // which case the name lookup below is still attempted.
        if (job == null) {
            this.resolvedName = DEFAULT_NAME;
            if (!preserve) {
                return this;
            }
        }
        try {
            this.resolvedName = (String) ReflectionHelper.getValue(job, NAME_FIELD);
            // When the job's name field is null, the context's field is read as a holder of the
            // nested name.
            if (this.resolvedName == null) {
                Object appServiceResolverContext = ReflectionHelper.getValue(context, CONTEXT_FIELD);
                if (appServiceResolverContext != null) {
                    this.resolvedName = (String) ReflectionHelper.getValue(appServiceResolverContext, NESTED_NAME_FIELD);
                    if (!preserve) {
                        return this;
                    }
                }
                this.resolvedName = DEFAULT_NAME;
            }
        } catch (ReflectionException2 e) {
            // Expected reflection failures are not logged, but they still reset the name and
            // disable the strategy.
            if (!e.isExpected()) {
                LOGGER.warn(strings[11] + e);
            }
            this.resolvedName = DEFAULT_NAME;
            reflectionDisabled.set(true);
        } catch (Exception e) {
            LOGGER.warn(strings[13], e);
            this.resolvedName = DEFAULT_NAME;
            reflectionDisabled.set(true);
        }
        return this;
    }

    public TransactionNameResolver resolveFromPath(Class cls, Object job) {
        // Sampled once so the several debug blocks below share one check.
        boolean isDebug = LOGGER.isDebugEnabled();
        this.targetClass = cls;
        if (pathLookupDisabled.get()) {
            this.resolvedName = DEFAULT_NAME;
            this.exitName = cls.getSimpleName();
            return this;
        }
        try {
            if (isDebug) {
                LOGGER.debug(strings[17] + cls);
                LOGGER.debug(strings[16] + job);
            }
            // A null job throws here; the generic catch turns that into the simple-name fallback
            // and disables path lookup.
            Method pathMethod = pathMethodCache.get(job.getClass());
            if (pathMethod == null) {
                pathMethod = job.getClass().getMethod(GET_PATH_METHOD, ReflectUtil.NO_PARAMETER_TYPES);
                // setAccessible lets a public method declared on a non-public class be invoked.
                pathMethod.setAccessible(true);
                pathMethodCache.put(job.getClass(), pathMethod);
            }
            String getPathREs = (String) pathMethod.invoke(job, ReflectUtil.NO_ARGUMENTS);
            if (isDebug) {
                LOGGER.debug(strings[22] + getPathREs);
                LOGGER.debug(strings[15] + cls.getSimpleName());
            }
            // An empty path makes charAt throw, which also falls through to the fallback. For
            // example "/orders" becomes "orders", or stays "/orders" if preserveSlash is set, and
            // "orders" is kept as is.
            if (getPathREs.charAt(0) == '/') {
                this.exitName = getPathREs.substring(1);
                if (isDebug) {
                    LOGGER.debug(strings[18] + this.exitName);
                }
                // Unlike resolveWithContext, the static flag is read again here rather than
                // sampled at the start.
                if (preserveSlash) {
                    this.exitName = getPathREs;
                }
            } else {
                this.exitName = getPathREs;
            }
        } catch (NoSuchMethodException e) {
            LOGGER.warn(strings[20] + e);
            this.exitName = cls.getSimpleName();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(strings[21] + this.exitName);
            }
            pathLookupDisabled.set(true);
        } catch (Exception e) {
            LOGGER.warn(strings[19], e);
            this.exitName = cls.getSimpleName();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(strings[21] + this.exitName);
            }
            pathLookupDisabled.set(true);
        }
        // This strategy yields only an exit name; the transaction name is the default on every
        // path through the method.
        this.resolvedName = DEFAULT_NAME;
        return this;
    }

    /**
     * Same path-based naming as resolveFromPath, but with its own cache and its own disable
     * switch, so a failure here does not turn off resolveFromPath and the reverse.
     */
    public TransactionNameResolver(Class cls, Object object, boolean flag) {
        this.targetClass = cls;
        if (constructorLookupDisabled.get()) {
            this.resolvedName = DEFAULT_NAME;
            this.exitName = cls.getSimpleName();
            return;
        }
        try {
            Method method = constructorPathMethodCache.get(object.getClass());
            if (method == null) {
                method = object.getClass().getMethod(GET_PATH_METHOD, ReflectUtil.NO_PARAMETER_TYPES);
                method.setAccessible(true);
                constructorPathMethodCache.put(object.getClass(), method);
            }
            String path = (String) method.invoke(object, ReflectUtil.NO_ARGUMENTS);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(strings[2] + path);
            }
            // Same slash rule as resolveFromPath: "/orders" becomes "orders" unless preserveSlash
            // is set.
            if (path.charAt(0) == '/') {
                this.exitName = path.substring(1);
                if (preserveSlash) {
                    this.exitName = path;
                }
            } else {
                this.exitName = path;
            }
        } catch (NoSuchMethodException e) {
            constructorLookupDisabled.set(true);
            LOGGER.warn(strings[0] + e);
            this.exitName = cls.getSimpleName();
        } catch (Exception e) {
            constructorLookupDisabled.set(true);
            LOGGER.warn(strings[1], e);
            this.exitName = cls.getSimpleName();
        }
        this.resolvedName = DEFAULT_NAME;
    }

    /**
     * Throws NullPointerException when no target class has been set, as after the no-argument
     * constructor or resetState.
     */
    public String getTargetClassName() {
        return this.targetClass.getName();
    }

    public String getTargetSimpleName() {
        return this.targetClass.getSimpleName();
    }

    /**
     * Never null, so callers can use the result directly even before any resolution.
     */
    public String getResolvedName() {
        if (this.resolvedName == null) {
            return DEFAULT_NAME;
        }
        return this.resolvedName;
    }

    /**
     * Null until one of the resolution paths has run.
     */
    public String getExitName() {
        return this.exitName;
    }

    /**
     * Returns the stored map itself, so callers see and share the same instance.
     */
    public Map<String, String[]> getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        // Shows the simple class name, the transaction name (default if unset) and the exit name,
        // with the two names in single quotes.
        StringBuilder stb = new StringBuilder();
        stb.append(strings[4]);
        stb.append(strings[6]).append(getTargetSimpleName());
        stb.append(strings[5]).append(getResolvedName()).append('\'');
        stb.append(strings[3]).append(getExitName()).append('\'');
        stb.append(']');
        return stb.toString();
    }

    // Single-character inputs get an extra XOR before the main decoding pass.
    private static char[] toXorChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1)
            chars[0] = (char)(chars[0] ^ '!');
        return chars;
    }

    // Decodes an obfuscated string constant with a five-byte repeating XOR key.
    private static String xorDecode(char[] chars) {
        for (int i = 0, iLen = chars.length; i < iLen; i++) {
            char c = chars[i];
            switch (i % 5) {
                case 0:
                    c = (char) (c ^ 59);
                    break;
                case 1:
                    c = (char) (c ^ 100);
                    break;
                case 2:
                    c = (char) (c ^ 83);
                    break;
                case 3:
                    c = (char) (c ^ 98);
                    break;
                default:
                    c = (char) (c ^ 33);
                    break;
            }
            chars[i] = c;
        }
        // Interning makes equal decoded constants share one String instance.
        return new String(chars).intern();
    }

}
