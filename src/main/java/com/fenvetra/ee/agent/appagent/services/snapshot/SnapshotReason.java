package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * The reasons that the snapshot policies give for collecting a snapshot.
 */
public final class SnapshotReason {

    private SnapshotReason() {
    }

    public static String describe(int snapshotLimit, int durationMinutes, int slowThreshold, int errorThreshold, int collectedCount) {
        return "snapshot " + (collectedCount + 1) + " of " + snapshotLimit + " within " + durationMinutes
                + " minutes (slow >= " + slowThreshold + "%, errors >= " + errorThreshold + "%)";
    }

    public static String forStartup() {
        return "application startup";
    }
}
