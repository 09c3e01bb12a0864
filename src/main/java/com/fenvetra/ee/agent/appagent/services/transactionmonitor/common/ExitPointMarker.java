package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CorrelationConfiguration;

/**
 * Decides whether an exit point marks its call for the snapshot: when the
 * marking is asked for, the rule correlates its calls and the current
 * transaction is an active snapshot candidate.
 */
final class ExitPointMarker {

    private ExitPointMarker() {
    }

    static boolean shouldMark(boolean requested, ActivityMonitorConfig config, CorrelationConfiguration settings,
                              TransactionMonitor monitor) {
        if (!requested || config == null || settings == null || monitor == null) {
            return false;
        }
        TransactionContext2 transaction = monitor.getCurrentTransaction();
        return transaction != null && transaction.isActive() && transaction.isSnapshotCandidate();
    }
}
