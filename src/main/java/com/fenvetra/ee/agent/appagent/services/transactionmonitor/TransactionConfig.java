package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The business transaction settings that the exit-call correlation of a transaction context reads.
 */
public interface TransactionConfig {
    long getId();

    String getName();

    boolean isCorrelationEnabled();
}
