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

    /** Record one call of the transaction. */
    public void recordCall(long responseTime, boolean error) {
        recordCalls(1L, responseTime, error ? 1L : 0L);
    }

    /** Record {@code calls} calls taking {@code totalTime} in all, of which {@code errors} failed. */
    public void recordCalls(long calls, long totalTime, long errors) {
        if (calls <= 0) {
            return;
        }
        callCount.addAndGet(calls);
        totalResponseTime.addAndGet(Math.max(0L, totalTime));
        if (errors > 0) {
            errorCount.addAndGet(errors);
        }
    }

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

    /** Start a new minute. */
    public void reset() {
        callCount.set(0L);
        errorCount.set(0L);
        totalResponseTime.set(0L);
    }
}
