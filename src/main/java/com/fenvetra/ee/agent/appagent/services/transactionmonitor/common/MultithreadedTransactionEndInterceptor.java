package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Ends the transaction that {@link MultithreadedTransactionStartInterceptor}
 * started, at the start or the end of the call as the rule says.
 */
public class MultithreadedTransactionEndInterceptor extends ActivityInterceptor {
    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();

    @Override
    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    @Override
    protected Object begin(ActivityMonitorConfig config, Object invokedObject, String className, String methodName,
                           Object[] params) {
        if (!config.isOnMethodEnd() && demarcator() != null) {
            demarcator().endOriginatingTransactionAndRemoveCurrentThread();
        }
        return null;
    }

    @Override
    protected void end(Object state, ActivityMonitorConfig config, Object invokedObject, String className,
                       String methodName, Object[] params, Throwable thrown, Object returnValue) {
        if (config.isOnMethodEnd() && demarcator() != null) {
            demarcator().endOriginatingTransactionAndRemoveCurrentThread();
        }
    }
}
