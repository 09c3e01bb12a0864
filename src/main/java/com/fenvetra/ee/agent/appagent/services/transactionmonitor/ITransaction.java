package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The monitored session of the current thread: the transaction context it runs, if any.
 */
public interface ITransaction {
    TransactionContext2 getContext();
}
