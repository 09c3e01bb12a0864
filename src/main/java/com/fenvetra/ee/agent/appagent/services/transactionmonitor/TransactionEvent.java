package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * A transaction started for a custom activity and the event that started it; ending the event ends
 * the transaction.
 */
public class TransactionEvent {
    private final TransactionContext2 transaction;
    private final Object event;

    public TransactionEvent(TransactionContext2 transaction, Object event) {
        this.transaction = transaction;
        this.event = event;
    }

    public TransactionContext2 getTransaction() {
        return transaction;
    }

    public Object getEvent() {
        return event;
    }
}
