package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * A unit of work that a transaction hands to another thread: the id under which the other thread
 * continues the transaction, the transaction it comes from and the tracker of the hand-off.
 */
public class AsyncHandoff {
    private final String handoffId;
    private final TransactionContext2 parentContext;
    private final TransactionTracker tracker;

    public AsyncHandoff(String handoffId, TransactionContext2 parentContext, TransactionTracker tracker) {
        this.handoffId = handoffId;
        this.parentContext = parentContext;
        this.tracker = tracker;
    }

    public String getHandoffId() {
        return handoffId;
    }

    public TransactionContext2 getParentContext() {
        return parentContext;
    }

    public TransactionTracker getTracker() {
        return tracker;
    }

    @Override
    public String toString() {
        return "AsyncHandoff[" + handoffId + ", " + parentContext + "]";
    }
}
