package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationLookup;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertTrue;

class RmiExitPointConfiguratorTest {

    @Test
    void instrumentingInstallsTheRmiCorrelationAndExitRules() {
        InstrumentationLookup registry = new InstrumentationLookup();
        InstrumentationContext context = (InstrumentationContext) Proxy.newProxyInstance(
                InstrumentationContext.class.getClassLoader(), new Class<?>[] { InstrumentationContext.class },
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (type.isInstance(registry)) {
                        return registry;
                    }
                    return type == boolean.class ? Boolean.FALSE : null;
                });

        new RmiExitPointConfigurator().instrument(context, null);

        Set<Class<?>> installed = new HashSet<Class<?>>();
        for (InterceptorBinding binding : registry.getBindings()) {
            installed.add(binding.getInterceptorClass());
        }
        assertTrue(installed.contains(RmiCorrelationExitCall.class), installed.toString());
        assertTrue(installed.contains(RmiDescriptorInterceptor.class), installed.toString());
        assertTrue(installed.contains(JBossJrmpServerCorrelationInterceptor.class), installed.toString());
    }
}
