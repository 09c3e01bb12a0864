package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BackgroundTransactionDataReporterTest {

    private static MetricAggregator measure(AtomicLong total, Runnable onReport) {
        return (MetricAggregator) Proxy.newProxyInstance(MetricAggregator.class.getClassLoader(),
                new Class<?>[] { MetricAggregator.class }, (proxy, method, args) -> {
                    if (method.getName().equals("report") && args.length == 1) {
                        total.addAndGet((Long) args[0]);
                        onReport.run();
                    }
                    return method.getReturnType() == boolean.class ? Boolean.FALSE
                            : method.getReturnType() == long.class ? Long.valueOf(0L) : null;
                });
    }

    @Test
    void aSyncWhileTheScheduledFlushRunsLosesNoDelta() throws Exception {
        TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
        BackgroundTransactionDataReporter previous = monitor.getBackgroundDataReporter();
        BackgroundTransactionDataReporter reporter = new BackgroundTransactionDataReporter();
        CountDownLatch flushing = new CountDownLatch(1);
        CountDownLatch synced = new CountDownLatch(1);
        AtomicLong first = new AtomicLong();
        AtomicLong second = new AtomicLong();
        AtomicLong third = new AtomicLong();
        MetricAggregator slow = measure(first, () -> {
            flushing.countDown();
            try {
                synced.await(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        monitor.setBackgroundDataReporter(reporter);
        try {
            reporter.reportMetric(5L, slow);
            reporter.reportMetric(7L, measure(second, () -> { }));
            reporter.flushThreadData();
            assertTrue(flushing.await(5, TimeUnit.SECONDS), "the scheduled flush reports the first delta");

            reporter.reportMetric(11L, measure(third, () -> { }));
            reporter.sync();
            synced.countDown();

            long deadline = System.currentTimeMillis() + 3000L;
            while (second.get() == 0L && System.currentTimeMillis() < deadline) {
                Thread.sleep(10L);
            }
            assertEquals(5L, first.get());
            assertEquals(7L, second.get());
            assertEquals(11L, third.get());
        } finally {
            monitor.setBackgroundDataReporter(previous);
        }
    }
}
