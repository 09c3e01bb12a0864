package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;

/**
 * Makes the interceptor classes of the component entry point hooks known to the instrumentation
 * before the hooks are bound.
 */
public final class ClassRegistrar {
    private static volatile InstrumentationContext registeredContext;

    private ClassRegistrar() {
    }

    public static synchronized void register(InstrumentationContext context) {
        if (registeredContext == context) {
            return;
        }
        InterceptorClassRegistryBoot.bindClass(EjbInterceptor.class.getName(), EjbInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(ServiceInterceptor.class.getName(), ServiceInterceptor.class);
        registeredContext = context;
    }
}
