package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;

/**
 * Counts a socket read of the current transaction as in progress while the intercepted read
 * method runs.
 */
public class SocketReadInterceptor extends AbstractBciInterceptor {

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
        TransactionContext2 transaction = TransactionMonitorService.getTransactionMonitor().getCurrentTransaction();
        if (transaction != null) {
            transaction.startOfSocketRead();
        }
        return transaction;
    }

    @Override
    public void onMethodEnd(Object state, Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrown, Object returnValue, int transformationId) {
        if (state instanceof TransactionContext2) {
            ((TransactionContext2) state).endOfSocketRead();
        }
    }
}
