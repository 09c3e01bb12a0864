package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ContinuationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;

/**
 * Continues on this thread a transaction that arrived with an incoming call: when the interceptor
 * is enabled and the call carries a correlation header, the transaction that the header names is
 * continued.
 */
public abstract class AbstractTransactionContinuationInterceptor extends AbstractBciInterceptor {

    protected boolean isEnabled() {
        return true;
    }

    @Override
    public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId) {
        if (!isEnabled()) {
            return null;
        }
        ContinuationContext continuationContext = new ContinuationContext(invokedObject, paramValues);
        if (continuationContext.getCorrelationHeader() == null) {
            return null;
        }
        TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
        continueTransaction(monitor.getInterceptionContext(), className, continuationContext);
        return continuationContext;
    }

    @Override
    public void onMethodEnd(Object state, Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrown, Object returnValue, int transformationId) {
        if (state instanceof ContinuationContext) {
            TransactionMonitorService.getTransactionMonitor().completeEntry();
        }
    }

    protected void continueTransaction(InterceptionContext ctx, String targetClass,
            ContinuationContext continuationContext) {
        TransactionMonitorService.getTransactionMonitor().processCorrelation(continuationContext.getCorrelationHeader());
    }
}
