package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;

/**
 * Marks the current thread as inside a servlet entry while the intercepted method
 * runs, and restores the previous mark when it returns.
 */
public class ServletEntryInterceptor extends AbstractBciInterceptor {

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
        TransactionMonitor.EntryState state = TransactionMonitorService.getTransactionMonitor().getEntryState();
        Boolean previous = Boolean.valueOf(state.isInEntry());
        state.setInEntry(true);
        return previous;
    }

    @Override
    public void onMethodEnd(Object state, Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrown, Object returnValue, int transformationId) {
        if (state instanceof Boolean) {
            TransactionMonitorService.getTransactionMonitor().getEntryState().setInEntry(((Boolean) state).booleanValue());
        }
    }
}
