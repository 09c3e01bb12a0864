package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * The snapshot service's run-time switches as the instrumentation sees them.
 */
public final class SnapshotRuntime {

    private SnapshotRuntime() {
    }

    public static boolean isInstrumentationEnabled() {
        return SnapshotService3.instrumentationEnabled;
    }
}
