package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;

/**
 * Decides whether a transaction that a custom activity rule tagged is
 * reported with a snapshot: when the rule (or the rule it belongs to) is
 * enabled and the current transaction is a snapshot candidate.
 */
final class TransactionSnapshotDecider {

    private TransactionSnapshotDecider() {
    }

    static boolean shouldReportAsSnapshot(boolean tagged, ActivityMonitorConfig config, ActivityMonitorConfig parent,
                                          TransactionMonitor monitor) {
        if (!tagged || monitor == null) {
            return false;
        }
        ActivityMonitorConfig rule = parent != null ? parent : config;
        TransactionContext2 transaction = monitor.getCurrentTransaction();
        return rule != null && rule.isEnabled() && transaction != null && transaction.isSnapshotCandidate();
    }
}
