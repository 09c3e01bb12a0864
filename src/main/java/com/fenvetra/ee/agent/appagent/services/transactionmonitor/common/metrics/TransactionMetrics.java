package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Call count, error count and response time of a business transaction in the
 * current minute.
 */
public class TransactionMetrics {

    private final AtomicLong callCount = new AtomicLong();
    private final AtomicLong errorCount = new AtomicLong();
    private final AtomicLong totalResponseTime = new AtomicLong();

    public long getCallCount() {
        return callCount.get();
    }

    public long getErrorCount() {
        return errorCount.get();
    }

    /** @return the average response time of the calls so far, 0 without calls */
    public int getAverageResponseTime() {
        long calls = callCount.get();
        return calls == 0 ? 0 : (int) Math.min(Integer.MAX_VALUE, totalResponseTime.get() / calls);
    }
}
