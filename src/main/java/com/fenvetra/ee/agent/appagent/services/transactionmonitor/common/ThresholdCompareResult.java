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
        ABANDONED
    }

    private ThresholdCompareResult() {
    }
}
