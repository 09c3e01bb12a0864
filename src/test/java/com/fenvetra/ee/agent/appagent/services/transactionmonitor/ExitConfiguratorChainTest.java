package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationLookup;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.ApacheHttpTransactionDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpTransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.JdkHttpCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcTransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JmsInterceptorBinder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JmsReceiveInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JmsSendInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.JBossJrmpServerCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RmiCorrelationExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RmiDescriptorInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RmiExitPointConfigurator;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExitConfiguratorChainTest {

    private static Set<String> installedBy(ExitPointConfigurator configurator) {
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
        configurator.instrument(context, null);
        Set<String> installed = new HashSet<String>();
        for (InterceptorBinding binding : registry.getBindings()) {
            installed.add(binding.getInterceptorClass().getName());
        }
        return installed;
    }

    @Test
    void instrumentingTheHttpJdbcAndMqExitConfiguratorsBindsTheirInterceptors() {
        Set<String> http = installedBy(new HttpTransactionMonitorService());
        assertTrue(http.contains(JdkHttpCorrelationInterceptor.class.getName()), http.toString());
        assertTrue(http.contains(ApacheHttpTransactionDecorator.class.getName()), http.toString());

        Set<String> mq = installedBy(new JmsInterceptorBinder());
        assertTrue(mq.contains(JmsSendInterceptor.class.getName()), mq.toString());
        assertTrue(mq.contains(JmsReceiveInterceptor.class.getName()), mq.toString());

        assertFalse(installedBy(new JdbcTransactionMonitorService()).isEmpty());
    }

    @Test
    void instrumentingInstallsTheRmiCorrelationAndExitRules() {
        Set<String> installed = installedBy(new RmiExitPointConfigurator());
        assertTrue(installed.contains(RmiCorrelationExitCall.class.getName()), installed.toString());
        assertTrue(installed.contains(RmiDescriptorInterceptor.class.getName()), installed.toString());
        assertTrue(installed.contains(JBossJrmpServerCorrelationInterceptor.class.getName()), installed.toString());
    }
}
