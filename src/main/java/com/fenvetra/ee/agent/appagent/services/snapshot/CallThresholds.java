package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * The limits past which a window of call statistics is flushed: the average duration and the count of slow calls.
 */
public class CallThresholds {

    private final int maxAverageDuration;
    private final int maxSlowCalls;

    public CallThresholds(int maxAverageDuration, int maxSlowCalls) {
        this.maxAverageDuration = maxAverageDuration;
        this.maxSlowCalls = maxSlowCalls;
    }

    public int getMaxAverageDuration() {
        return maxAverageDuration;
    }

    public int getMaxSlowCalls() {
        return maxSlowCalls;
    }
}
