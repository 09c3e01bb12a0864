package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * The management interface of the snapshot service's counters.
 */
public interface SnapshotInfoProviderMBean {

    boolean isDetailMode();

    void setDetailMode(boolean detailMode);

    boolean isShowRawSQL();

    int getMinDurationForJDBCCallSample();

    int getMinDurationForJDBCResultSetIterationSample();

    int getMinDurationForCustomActivityHandOffCallSample();

    boolean isShouldOptimizeCustomActivityHandOffCallForSampling();

    int getNumberOfShapshotsCurrentlyRunning();

    int getNumberOfSnapshotsCompleted();

    int getNumberOfDroppedCallstackSamples();

    int getNumberOfCallstackSamplesTaken();

    String getNumberOfSnapshotsCompletedByTransaction();

    String getNumberOfSnapshotsCompletedByPolicy();

    void resetCounts();
}
