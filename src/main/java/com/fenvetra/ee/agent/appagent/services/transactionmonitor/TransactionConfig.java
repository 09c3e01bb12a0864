package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The business transaction settings that the exit-call correlation and the stall
 * tracking of a transaction context read.
 */
public interface TransactionConfig {
    long getId();

    String getName();

    boolean isCorrelationEnabled();

    boolean isStallTrackingEnabled();
}
