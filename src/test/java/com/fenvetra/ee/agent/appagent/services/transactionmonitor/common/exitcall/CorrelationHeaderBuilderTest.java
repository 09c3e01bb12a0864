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

import java.util.concurrent.atomic.AtomicReference;

import static com.fenvetra.ee.agent.appagent.services.transactionmonitor.Stubs.stub;
import static org.junit.jupiter.api.Assertions.assertFalse;

class CorrelationHeaderBuilderTest {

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
