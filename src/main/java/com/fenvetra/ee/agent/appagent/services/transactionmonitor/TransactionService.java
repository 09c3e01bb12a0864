package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * A part of the transaction monitor that follows its configuration: it is
 * initialized from the agent settings, updated when the transaction
 * configuration changes and told when instrumentation becomes available.
 */
public interface TransactionService {
}
