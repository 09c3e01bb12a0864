package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;

import java.util.Observer;

/**
 * Static access to the transaction monitor of this component for code that
 * is not handed it.
 */
public final class ComponentIdentity {
    public static int counter;

    private ComponentIdentity() {
    }

    public static TransactionMonitor getTransactionMonitor() {
        return TransactionMonitorService.getTransactionMonitor();
    }

    public static TransactionMonitor getInstance() {
        return TransactionMonitorService.getTransactionMonitor();
    }

    public static void addObserver(Observer observer) {
        TransactionMonitorService.addConfigObserver(observer);
    }
}
