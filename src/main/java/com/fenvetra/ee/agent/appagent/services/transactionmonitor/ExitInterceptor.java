package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;

/**
 * The counterpart of the entry interceptor: while the intercepted method runs, the current
 * transaction context is marked inactive, and it is marked active again when the method returns.
 */
public class ExitInterceptor extends AbstractBciInterceptor {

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
    public Object onMethodBegin(Object source, String className, String methodName, Object[] args, int opaque) {
        TransactionContext2 ctx = TransactionMonitorHolder.getTransactionMonitor().getCurrentTransactionContext();
        if (ctx != null && ctx.isActive()) {
            ctx.setActive(false);
            return ctx;
        }
        return null;
    }

    @Override
    public void onMethodEnd(Object state, Object source, String className, String methodName, Object[] args,
            Throwable exception, Object returnValue, int opaque) {
        if (state instanceof TransactionContext2) {
            ((TransactionContext2) state).setActive(true);
        }
    }
}
