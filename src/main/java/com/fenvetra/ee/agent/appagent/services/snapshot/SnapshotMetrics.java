package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * The counters of the snapshot service that the samplers and the snapshot service update.
 */
public interface SnapshotMetrics {

    void setDetailMode(boolean detailMode);

    void incrementDroppedCallstackSamples();

    void incrementCallstackSamplesTaken();
}
