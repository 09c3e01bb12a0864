package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * The counters of the snapshot service that the samplers and the snapshot service update.
 */
public interface SnapshotMetrics {

    void setDetailMode(boolean detailMode);

    boolean isDetailMode();

    void incrementNumberOfCurrentSnapshots();

    void decrementNumberOfCurrentSnapshots();

    void incrementCompletedShapshots(String transactionName, String callstackPolicyName);

    void incrementDroppedCallstackSamples();

    void incrementCallstackSamplesTaken();

    void resetCounts();
}
