package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * Limits how many snapshots the call stack samplers start.
 */
public interface SnapshotLimiter {

    boolean isWithinLimits();

    default boolean isLimitReached() {
        return !isWithinLimits();
    }

    void recordHit();

    void resetCounters();
}
