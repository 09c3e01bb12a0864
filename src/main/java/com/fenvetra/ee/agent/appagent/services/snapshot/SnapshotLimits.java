package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * Limits of what one snapshot collects.
 */
public final class SnapshotLimits {

    public static volatile int maxExitCalls = 500;

    private SnapshotLimits() {
    }
}
