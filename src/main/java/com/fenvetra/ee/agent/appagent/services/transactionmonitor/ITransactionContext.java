package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The transaction of the current thread as diagnostics report it.
 */
public interface ITransactionContext {
}
