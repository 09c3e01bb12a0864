package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Thrown when a transaction monitor configuration cannot be applied.
 */
public class TransactionKey extends Exception {
    private static final long serialVersionUID = 1L;

    public TransactionKey(String message, Throwable cause) {
        super(message, cause);
    }
}
