package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncCorrelationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitPointMetricSet;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.AggregatorProvider;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.spi.Scheduler;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import static com.fenvetra.ee.agent.appagent.services.transactionmonitor.Stubs.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;

class TransactionMetricsRecordingTest {

    @Test
    void exitCallsOfATransactionReachItsMetricsWhenItFinishes() throws Exception {
        TransactionMonitorService.getTransactionMonitor();
        new TransactionMonitor().init(null, stub(AgentContext.class, new AggregatorProvider()),
                null, null, stub(IConfigManager.class, null), stub(InstrumentationContext.class, new InterceptorRegistry()),
                stub(Scheduler.class, null));
        BusinessTransaction2 bt = new BusinessTransaction2(7L, TransactionEntryPointType.SERVLET, "/checkout");
        TransactionContext2 transaction = new TransactionContext2(bt);

        bt.getExitCallRecorder().recordExitCall(transaction, "orders-db", TransactionExitPointType.JDBC, "query", null,
                false, 40, true, true, null, false);
        ExitPointMetricSet metrics = bt.getMetricRegistry().registerExitCall("orders-db", TransactionExitPointType.JDBC,
                null, "query", false, null);
        assertEquals(0L, metrics.getCallsAggregator().getValue());

        transaction.getInterceptorTracker().finish(transaction, null);
        assertEquals(1L, metrics.getCallsAggregator().getValue());
        assertEquals(1L, metrics.getErrorsAggregator().getValue());
    }

    @Test
    void asyncWorkReportsItsProcessingTimeToTheTransactionsBusinessTransaction() throws Exception {
        AtomicReference<IConfigurationChannel> channel = new AtomicReference<IConfigurationChannel>();
        TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
        // other tests may have replaced TransactionMonitor.getInstance(), which in the program is the service's monitor
        for (TransactionMonitor each : new TransactionMonitor[] {monitor, new TransactionMonitor()}) {
            each.init(null, stub(AgentContext.class, new AggregatorProvider()), null, null, stub(IConfigManager.class, channel),
                    stub(InstrumentationContext.class, new InterceptorRegistry()), stub(Scheduler.class, null));
        }
        channel.set(stub(IConfigurationChannel.class, null));
        BusinessTransaction2 bt = new BusinessTransaction2(7L, TransactionEntryPointType.SERVLET, "/checkout");
        AsyncCorrelationContext async = new AsyncCorrelationContext(new TransactionContext2(bt), true, false, "async-1");
        AsyncTimingContext timing = async.getTimingContext();
        timing.updateLatestTime(timing.getStartTime() + 25L);

        monitor.getAsyncTimingReporter().reportAsyncTime(async);

        BTPerformanceCounter counter = new BTPerformanceCounter(0L, BTPerformanceCounterType.AVERAGE_ASYNC_PROCESSING_TIME,
                Collections.emptyList());
        assertEquals(25L, bt.getMetricRegistry().aggregatorFor(counter).getValue());
    }
}
