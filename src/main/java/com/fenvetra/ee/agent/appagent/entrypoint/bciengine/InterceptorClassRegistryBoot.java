package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.InterceptorClassRegistry;

/**
 * Boot class path access point to the interceptor class registry; the kernel may register another implementation.
 */
public final class InterceptorClassRegistryBoot {

    private static volatile IInterceptorClassRegistry registeredImplementation = new InterceptorClassRegistry();

    private InterceptorClassRegistryBoot() {
    }

    public static void bindClass(String interceptorName, Class<? extends AMethodInterceptor> interceptorClass) {
        registeredImplementation.bindClass(interceptorName, interceptorClass);
    }

    public static String getInterceptorName(Class<? extends AMethodInterceptor> interceptorClass) {
        return registeredImplementation.getInterceptorName(interceptorClass);
    }

    public static String getInterceptorDescription(Class<? extends AMethodInterceptor> interceptorClass) {
        return registeredImplementation.getInterceptorDescription(interceptorClass);
    }

    public static String getInterceptorClassName(String interceptorName) {
        return registeredImplementation.getInterceptorClassName(interceptorName);
    }
}
