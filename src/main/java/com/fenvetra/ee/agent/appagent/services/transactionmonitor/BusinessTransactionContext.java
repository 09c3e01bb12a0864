package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The business transaction that a transaction context runs in, as exit call interceptors see it.
 */
public interface BusinessTransactionContext {
    long getId();

    String getName();

    boolean isEnabled();
}
