package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;

/**
 * Base of the API entry points that begin and end exit calls on behalf of
 * the application: they do nothing while monitoring is disabled or the
 * current thread is suppressed.
 */
public abstract class BaseExitInterceptor {
    public static int guardCount;

    protected boolean isDisabled() {
        TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
        return monitor == null || monitor.isDisabled();
    }

    protected boolean isSuppressed() {
        TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
        TransactionContext threadContext = monitor != null ? monitor.getThreadContext() : null;
        return threadContext != null && threadContext.isSuppressed();
    }
}
