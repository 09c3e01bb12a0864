package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Starts a transaction that several threads work on; it stays open when the
 * call returns, until {@link MultithreadedTransactionEndInterceptor} ends it.
 */
public class MultithreadedTransactionStartInterceptor extends ActivityInterceptor {
    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();

    @Override
    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    @Override
    protected Object begin(ActivityMonitorConfig config, Object invokedObject, String className, String methodName,
                           Object[] params) {
        if (demarcator() != null) {
            demarcator().beginOriginatingTransactionAndAddCurrentThread(
                    activityName(config, invokedObject, className, methodName, params), null);
        }
        return null;
    }

    @Override
    protected void end(Object state, ActivityMonitorConfig config, Object invokedObject, String className,
                       String methodName, Object[] params, Throwable thrown, Object returnValue) {
    }
}
