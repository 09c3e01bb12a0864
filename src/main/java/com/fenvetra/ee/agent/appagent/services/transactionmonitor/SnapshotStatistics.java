package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Hears of the exit calls seen while snapshots were being taken. Their metrics are recorded by
 * the exit call recorders; nothing more is kept for them.
 */
public class SnapshotStatistics {

    public void addExitCallSample(TransactionExitPointType exitPointType, String exitPointName, int timeTakenInMillis,
            boolean error) {
    }
}
