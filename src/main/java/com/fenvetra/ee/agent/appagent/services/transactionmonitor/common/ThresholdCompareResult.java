package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * How a request's response time compares with its business transaction's
 * thresholds.
 */
public final class ThresholdCompareResult {
    public enum Result {
        BELOW_THRESHOLD,
        SLOW,
        VERY_SLOW,
        STALL,
        /** the request is waiting for an asynchronous event; treated like a stall */
        WAITING_FOR_ASYNC_EVENT,
        ABANDONED,
        CARRY_ON,
        TRUNCATE
    }

    private ThresholdCompareResult() {
    }
}
