package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Follows the exit calls of transactions that take a snapshot: the calls a
 * transaction refused and the calls recorded into its snapshot.
 */
public class SnapshotTracker {
    public static final int DEFAULT_SLOW_CALL_THRESHOLD_MILLIS = 10;

    private volatile int slowCallThresholdMillis = DEFAULT_SLOW_CALL_THRESHOLD_MILLIS;

    public int getSlowCallThresholdMillis() {
        return slowCallThresholdMillis;
    }

    public void onExitCallStart(TransactionContext2 transaction, TransactionExitPointType exitPointType,
            ExitCallContext call) {
    }

    public void onExitCallRejected(TransactionContext2 transaction) {
        if (transaction != null && !transaction.isLimitWarningLogged()) {
            transaction.setLimitWarningLogged(true);
        }
    }

    public void trackExitCall(TransactionContext2 transaction, SnapshotExitCall snapshotCall,
            TransactionExitPointType exitPointType, ExitCallContext call) {
        if (transaction == null || snapshotCall == null) {
            return;
        }
        if (transaction.isExitCallLimitReached()) {
            onExitCallRejected(transaction);
            return;
        }
        transaction.addSnapshotExitCall(snapshotCall);
        transaction.onExitCallAdded();
    }
}
