package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.snapshot.Candidate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;

/**
 * Copies the identity of a captured request into its snapshot info: the
 * transaction key and the snapshot candidate's id and policy.
 */
final class SnapshotInfoHelper {

    private SnapshotInfoHelper() {
    }

    static void populate(TransactionContext2 transaction, BusinessTransaction2 businessTransaction, SnapshotInfo info) {
        info.setTransactionKey(transaction.getTransactionKey());
        Candidate candidate = transaction.getCandidate();
        if (candidate != null) {
            info.setSnapshotGuid(candidate.getGuid());
            info.setPolicy(candidate.getPolicy());
        }
    }
}
