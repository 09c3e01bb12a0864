package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationLookup;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorXmlStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods.BrokerPublishInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.MuleHTTPServerCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.PlayEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebMethodsHttpClientInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ServletTransactionMonitorTest {

    @Test
    void executingRegistersTheServletRulesAndTheFrameworkRulesThatItCarries() throws Exception {
        InstrumentationLookup registry = new InstrumentationLookup();
        Object[] answers = { registry, new TransactionMonitorXmlStore(), new HashMap<String, String>(), null };
        answers[3] = proxy(IConfigManager.class, answers);
        JavaAgent agent = new JavaAgent();
        setField(agent, "kernel", proxy(IAgentKernel.class, answers));
        setField(null, "instance", agent);
        MatchPointDiscoveryConfig discovery = new MatchPointDiscoveryConfig();
        discovery.setNamingSchemeProperties(new HashMap<String, String>());
        TransactionMatchPointConfig config = new TransactionMatchPointConfig(true, discovery, null);
        ServletTransactionMonitor monitor = new ServletTransactionMonitor();
        try {
            monitor.configure(proxy(ConfigData.class, answers), (IConfigManager) answers[3]);
            try {
                monitor.initialize(proxy(InstrumentationContext.class, answers), proxy(SnapshotContext.class, answers),
                        config, null);
            } catch (LinkageError e) {
                // its last step, the request data collector, reflects through ReflectionHelper, which a hidden name
                // keeps from initializing
            }
            monitor.execute();
        } finally {
            setField(null, "instance", null);
        }

        Set<Class<?>> installed = new HashSet<Class<?>>();
        for (InterceptorBinding binding : registry.getBindings()) {
            installed.add(binding.getInterceptorClass());
        }
        assertTrue(installed.contains(ServletTransactionInterceptor.class), installed.toString());
        assertTrue(installed.contains(ServletNamingInterceptor.class), installed.toString());
        assertTrue(installed.contains(MuleHTTPServerCorrelationInterceptor.class), installed.toString());
        assertTrue(installed.contains(PlayEntryPointInterceptor.class), installed.toString());
        assertTrue(installed.contains(WebMethodsHttpClientInterceptor.class), installed.toString());
        assertTrue(installed.contains(BrokerPublishInterceptor.class), installed.toString());
    }

    private static void setField(JavaAgent target, String name, Object value) throws Exception {
        Field field = JavaAgent.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static <T> T proxy(Class<T> type, Object[] answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            for (Object answer : answers) {
                if (answer != null && method.getReturnType().isInstance(answer)) {
                    return answer;
                }
            }
            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        }));
    }
}
