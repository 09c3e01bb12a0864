/*
 * Exit-call interceptor that acts only while a transaction is active and, at capture time,
 * reflectively passes a correlation value to the invoked object. onMethodBegin returns a SKIPPED
 * marker when there is no active transaction, and onMethodEnd checks for that marker by identity
 * before handing off to the superclass. Most hook overrides return fixed values, so no exit-call
 * context, handler, HTTP data or snapshot is produced. The real work is in captureState. It builds
 * a correlation string and loads helper classes through the invoked object's class loader, using
 * per-thread, per-loader caches of weak references. It then creates a host object, sets a payload
 * built from the correlation, reads a result and passes that result to a setter on the invoked
 * object. Reflective argument and parameter-type arrays are per-thread and reused across calls
 * rather than allocated each time.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpExitCall;
import com.fenvetra.ee.agent.util.reflect.ReflectInvocationException;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public class ReflectiveCallbackInterceptor extends ExitCallInterceptor {

    private static final String name = "";
    private static final String description = "";
    /**
     * The id is the ordinal of a registry enum constant, so it shifts if constants are reordered
     * in that enum.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.Akka210RemoteProtocolTransactionDecorator
            .ordinal();
    private static final String hostClassName = "";
    private static final String contextClassName = "";
    private static final String targetClassName = "";
    private static final String wrapperClassName = "";
    private static final String handlerClassName = "";
    private static final String requestClassName = "";
    private static final String payloadClassName = "";
    private static final String factoryMethodName = "";
    private static final String getResultMethodName = "";
    private static final String initMethodName = "";
    private static final String setContextMethodName = "";
    private static final String createPayloadMethodName = "";
    private static final String setResultMethodName = "";
    private static Logger logger = Logger
            .getLogger("");
    private static final Class<?>[] NO_CLASSES = new Class<?>[0];
    private static final Object[] NO_ARGS = new Object[0];
    private static final Class<?>[] STRING_PARAM_TYPES = new Class[]{String.class};
    private static final Object[] STRING_ARGS = new Object[]{""};

    /**
     * Per-thread buffers: index 0 is written before each reflective call, so each array needs at
     * least one slot, and one thread never sees another's values.
     */
    private static final ThreadLocal<Object[]> argumentBufferPool = new ArgumentBufferThreadLocal();
    private static final ThreadLocal<Class<?>[]> classArrayPool = new ClassArrayThreadLocal();
    /**
     * One cache per thread, keyed first by class loader and then by class name, so classes from
     * different loaders never mix.
     */
    private static final ThreadLocal<Map<ClassLoader, Map<String, WeakReference<Class<?>>>>> classLoaderCaches = new ClassCacheThreadLocal();

    @Override
    public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] params,
                                int calledMethodHash) {
        // Only track calls made while a transaction is active
        if (TransactionMonitorService.getTransactionMonitor().getActiveTransaction() != null) {
            // With an active transaction, the superclass decides what state object is returned and
            // later passed back to onMethodEnd.
            return super.onMethodBegin(invokedObject, className, methodName, params, calledMethodHash);
        }
        // A shared marker object; onMethodEnd compares the state against it by reference to skip
        // the superclass end handling.
        return InterceptorMarkers.SKIPPED;
    }

    @Override
    public void onMethodEnd(Object state, Object invokedObject, String className, String methodName,
                            Object[] params, Throwable throwable, Object retVal, int calledMethodHash) {
        if (state != InterceptorMarkers.SKIPPED) {
            logger.debug("");
            super.onMethodEnd(state, invokedObject, className, methodName, params, throwable, retVal,
                    calledMethodHash);
        } else {
            logger.debug("");
        }
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }
    @Override
    public String getName() {
        return name;
    }
    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Unconditionally true, so no class is excluded by this check.
     */
    protected boolean shouldInstrumentClass() {
        return true;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }


    /**
     * True makes the framework pass the real return value into onMethodEnd instead of omitting it.
     */
    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    /**
     * Capture is allowed at every level on begin but, per the next override, never on end.
     */
    @Override
    protected boolean shouldCaptureAtLevel(int aLevel) {
        return true;
    }

    @Override
    protected boolean shouldCaptureOnEnd(int aLevel) {
        return false;
    }

    /**
     * No exit-call context is created; together with isCallTracked returning false, the superclass
     * gets nothing to track for this interceptor.
     */
    @Override
    protected ExitCallContext startExitCall(InterceptionContext interceptionContext, ExitCallInterceptor exitCallInterceptor, Object invokedObject, String calledClassName, String calledMethodName, Object[] params, int calledMethodHash) {
        return null;
    }

    @Override
    protected boolean isCallTracked(ExitCallContext exitCallContext) {
        return false;
    }

    @Override
    protected ExitCallHandler createExitCallHandler(Object object, String className, String methodName, Object[] objects, Throwable throwable, Object retVal, TransactionContext transactionContext, ExitCallContext exitCallContext) {
        return null;
    }

    protected HttpExitCall createHttpData(Object object, String className, String methodName, Object[] objects) {
        return null;
    }

    @Override
    protected void addCallDetails(ExitCallContext exitCallContext, final Object object,
        final String className, final String methodName, final Object[] params,
                                  final Throwable throwable, final Object retVal,
        SnapshotExitCall snapshotExitCall) {

    }

    @Override
    protected boolean requiresSnapshot() {
        return false;
    }

    @Override
    protected boolean shouldCaptureSnapshot() {
        return false;
    }

    @Override
    protected void captureState(final Object object, final String className,
                                final String methodName, final Object[] params,
                                final Throwable throwable, final Object retVal,
                                final TransactionContext2 context, final int calledMethodHash) {

        // Without a correlation string there is nothing to send, so the method returns before any
        // class loading or logging.
        final String correlation = ExitCallCorrelator.buildCorrelation(context.getContext());
        if (correlation == null) {
            return;
        }

        // Both the cache and the loader come from the invoked object's own class, so helper
        // classes resolve in the application's loader rather than the agent's.
        final Map<String, WeakReference<Class<?>>> classCache = getClassLoaderCache(object
                .getClass().getClassLoader());
        final ClassLoader tccl = object.getClass().getClassLoader();
        if (logger.isDebugEnabled()) {
            logger.debug("" + tccl);
        }

        final Class<?> hostClass = loadClassCached(classCache, handlerClassName, tccl);
        final Class<?> requestClass = loadClassCached(classCache,
                requestClassName, tccl);
        // If either class failed to load (loadClassCached returned null), the reflective chain is
        // skipped and only the final debug line runs.
        if (hostClass != null && requestClass != null) {
            // Builds the correlation payload reflectively and hands the result to the invoked object
            try {
                // The host class serves as both target and declaring class, so the init method is
                // invoked with no instance; a null result ends the attempt.
                final Object hostObj = ReflectionHelper.invokeMethodOfQuiet(hostClass, hostClass,
                        initMethodName, NO_CLASSES, NO_ARGS);
                if (hostObj != null) {
                    ReflectionHelper.invokeMethodChecked(hostObj, wrapperClassName,
                            STRING_PARAM_TYPES, STRING_ARGS);

                    final Class<?> contextClass = loadClassCached(classCache,
                            payloadClassName, tccl);
                    // The same per-thread array first carries the correlation into the payload
                    // factory, then is overwritten with the payload for the setter.
                    final Object[] args = argumentBufferPool.get();
                    args[0] = correlation;
                    final Object contextObj = ReflectionHelper.invokeMethodOf(contextClass,
                            contextClass, createPayloadMethodName, STRING_PARAM_TYPES,
                            args);
                    final Class<?>[] paramTypes = classArrayPool.get();
                    // Slot 0 is set to the payload class so the setter is looked up by that exact
                    // parameter type.
                    paramTypes[0] = contextClass;
                    args[0] = contextObj;
                    ReflectionHelper.invokeMethodChecked(hostObj, setContextMethodName,
                            paramTypes, args);

                    final Object result = ReflectionHelper.invokeMethodChecked(hostObj,
                            getResultMethodName, NO_CLASSES, NO_ARGS);

                    if (result != null) {
                        // The setter on the invoked object is looked up using the result's runtime
                        // class, not a declared type.
                        paramTypes[0] = result.getClass();
                        // On the same thread this returns the same array as args, so slot 0 is
                        // simply overwritten with the result.
                        final Object[] resultArgs = argumentBufferPool.get();
                        resultArgs[0] = result;
                        ReflectionHelper.invokeMethodChecked(object, setResultMethodName,
                                paramTypes, resultArgs);

                        if (logger.isDebugEnabled()) {
                            logger.debug(""
                                    + correlation
                                    + ""
                                    + TransactionMonitorService.getTransactionMonitor()
                                    .getCurrentTransaction());
                        }
                        // Success returns here; every other path, including a null host object, a
                        // null result or a caught exception, reaches the final debug line.
                        return;
                    }
                }
            } catch (ReflectInvocationException ex) {
                // Failures the helper marks as expected are not logged; others get a one-line
                // error plus the stack trace at debug level.
                if (!ex.isExpected()) {
                    logger.error("" + ex);
                    logger.debug("", ex);
                }
            } catch (Exception ex) {
                logger.error("" + ex);
                logger.debug("", ex);
            }
        }
        logger.debug("");
    }

    /**
     * Returns the cached class if its weak reference is still live; otherwise it loads and
     * initializes the class through the given loader and caches it. On failure it logs and returns
     * null, which callers treat as absent.
     */
    private Class<?> loadClassCached(Map<String, WeakReference<Class<?>>> classCache,
        String className, ClassLoader tccl) {

        Class<?> clazz = null;
        WeakReference<Class<?>> classRef = classCache.get(className);
        if (classRef != null) {
            clazz = classRef.get();
        }

        if (clazz == null) {

            try {
                // Passing true runs static initializers on first load; a null loader makes
                // Class.forName use the bootstrap loader.
                clazz = Class.forName(className, true, tccl);

                classCache.put(clazz.getName(), new WeakReference<>(clazz));
            } catch (Exception e) {
                logger.error("" + className
                        + "" + e);
                logger.debug("", e);
            }
        }

        return clazz;
    }

    /**
     * Creates the inner WeakHashMap the first time a thread sees a loader; later calls for that
     * loader on that thread return the same map.
     */
    private Map<String, WeakReference<Class<?>>> getClassLoaderCache(ClassLoader tccl) {

        Map<ClassLoader, Map<String, WeakReference<Class<?>>>> tlMap = classLoaderCaches.get();
        Map<String, WeakReference<Class<?>>> classCache = tlMap.get(tccl);
        if (classCache == null) {
            classCache = new WeakHashMap<>();
            tlMap.put(tccl, classCache);
        }

        return classCache;
    }
}
