package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * A transaction context as seen by the listeners that follow it.
 */
public interface TransactionContextInfo {
}
