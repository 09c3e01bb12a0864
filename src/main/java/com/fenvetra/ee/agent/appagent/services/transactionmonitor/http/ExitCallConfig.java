package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;

/**
 * Gives the key under which an HTTP error status of the running request is counted: the name of its business
 * transaction.
 */
final class ExitCallConfig {

    private ExitCallConfig() {
    }

    static String getCurrentKey() {
        TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
        TransactionContext2 context = monitor == null ? null : monitor.getTransactionContext();
        return context == null ? null : context.getTransactionName();
    }
}
