package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Boot class path access point to the fast interceptor registry; the kernel may register another implementation.
 */
public final class FastInterceptorClassRegistryBoot {

    private static volatile IFastInterceptorClassRegistry registeredImplementation = new FastInterceptorClassRegistry();

    private FastInterceptorClassRegistryBoot() {
    }

    public static IFastInterceptorClassRegistry getRegisteredImplementation() {
        return registeredImplementation;
    }

    private static IFastInterceptorClassRegistry registry() {
        IFastInterceptorClassRegistry registry = registeredImplementation;
        if (registry == null) {
            throw new IllegalStateException(FastInterceptorClassRegistryBoot.class.getSimpleName()
                    + ": no registry registered");
        }
        return registry;
    }

    public static void bindFastInterceptorInstance(IFastMethodInterceptor interceptor) {
        registry().bindFastInterceptorInstance(interceptor);
    }

    public static IFastMethodInterceptor getFastInterceptorInstance(int fmid) {
        IFastInterceptorClassRegistry registry = registeredImplementation;
        return registry == null ? null : registry.getFastInterceptorInstance(fmid);
    }

    public static Class<? extends IFastMethodInterceptor> getFastClass(String className) {
        IFastInterceptorClassRegistry registry = registeredImplementation;
        return registry == null ? null : registry.getFastClass(className);
    }

    public static void setDisableCollectionCaptureInstrumentation(boolean disable) {
        registry().setDisableCollectionCaptureInstrumentation(disable);
    }

    public static int getActivityProducerInProcessCorrelationInterceptorId() {
        return registry().getActivityProducerInProcessCorrelationInterceptorId();
    }

    public static int getActivityProducerMultiExitInterceptorId() {
        return registry().getActivityProducerMultiExitInterceptorId();
    }
}
