package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * A transaction kept for the object it was entered through (a request, a message), so that a later
 * call on the same object finds it again.
 */
public class TransactionEntry {
    private final TransactionContext2 transaction;

    public TransactionEntry(TransactionContext2 transaction) {
        this.transaction = transaction;
    }

    public TransactionContext2 getTransaction() {
        return transaction;
    }
}
