package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;

/**
 * Bound to the methods that end a custom asynchronous activity: when such a method returns, the
 * entry of the transaction that the activity continued on this thread is completed.
 */
public class TransactionEndInterceptor extends AbstractBciInterceptor {
    public static int mode;

    @Override
    public int getInterceptorId() {
        return InterceptorIds.of(getClass());
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public String getDescription() {
        return getClass().getName();
    }

    @Override
    public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId) {
        TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
        return monitor != null ? monitor.getCurrentTransaction() : null;
    }

    @Override
    public void onMethodEnd(Object state, Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrown, Object returnValue, int transformationId) {
        if (state instanceof TransactionContext2) {
            TransactionMonitorService.getTransactionMonitor().completeEntry();
        }
    }
}
