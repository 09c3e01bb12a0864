package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * Told by the kernel when the application server signals a lifecycle event
 * that the transaction monitor waits for.
 */
public interface TransactionMonitorListener {

    void onEvent();
}
