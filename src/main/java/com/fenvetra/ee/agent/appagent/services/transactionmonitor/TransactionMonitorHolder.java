package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;

/**
 * Gives interceptors that are loaded apart from the service the transaction
 * monitor that the service created.
 */
public final class TransactionMonitorHolder {

    private TransactionMonitorHolder() {
    }

    public static TransactionMonitor getTransactionMonitor() {
        return TransactionMonitorService.getTransactionMonitor();
    }

    public static TransactionMonitor get() {
        return TransactionMonitorService.getTransactionMonitor();
    }
}
