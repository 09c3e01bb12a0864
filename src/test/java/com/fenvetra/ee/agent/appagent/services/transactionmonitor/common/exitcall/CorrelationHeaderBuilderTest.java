package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.AggregatorProvider;
import com.fenvetra.ee.util.spi.Scheduler;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertFalse;

class CorrelationHeaderBuilderTest {

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, Object answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            Class<?> returnType = method.getReturnType();
            Object value = answer instanceof AtomicReference ? ((AtomicReference<?>) answer).get() : answer;
            if (returnType.isInstance(value)) {
                return value;
            }
            return returnType == boolean.class ? Boolean.FALSE : returnType == long.class ? Long.valueOf(0L) : null;
        });
    }

    @Test
    void incomingHeaderWithoutComponentListsIsNotCorrelated() {
        AtomicReference<IConfigurationChannel> channel = new AtomicReference<IConfigurationChannel>();
        TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
        monitor.init(null, stub(AgentContext.class, new AggregatorProvider()), null, null, stub(IConfigManager.class, channel),
            stub(InstrumentationContext.class, new InterceptorRegistry()), stub(Scheduler.class, null));
        channel.set(stub(IConfigurationChannel.class, null));
        try {
            assertFalse(CorrelationHeaderBuilder.continueIncomingTransaction("note=ab12"));
        } finally {
            monitor.unbindFromThread();
        }
    }
}
