package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;

/**
 * The context of a transaction segment that continues an asynchronous
 * activity on another thread; it carries the snapshot sequence of the
 * segment it continues.
 */
public class AsyncTransactionContext extends TransactionContext2 {
    private int snapshotSequence;

    public AsyncTransactionContext(BusinessTransaction2 businessTransaction) {
        super(businessTransaction);
    }

    public int getSnapshotSequence() {
        return this.snapshotSequence;
    }

    public void setSnapshotSequence(int snapshotSequence) {
        this.snapshotSequence = snapshotSequence;
    }
}
