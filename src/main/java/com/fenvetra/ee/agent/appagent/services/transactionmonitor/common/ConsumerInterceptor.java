package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CorrelationContext;

/**
 * The consumer side of a custom activity: when the consumed payload carries
 * the correlation of a producing transaction, the call continues that
 * transaction on this thread until it returns.
 */
public class ConsumerInterceptor extends ActivityInterceptor {
    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();

    @Override
    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    @Override
    protected Object begin(ActivityMonitorConfig config, Object invokedObject, String className, String methodName,
                           Object[] params) {
        CorrelationContext correlation = findCorrelation(config, invokedObject, className, methodName, params, null);
        if (correlation == null || demarcator() == null) {
            return null;
        }
        return demarcator().beginContinuingTransactionAndAddCurrentThread(correlation.getCorrelationString(), null);
    }

    @Override
    protected void end(Object state, ActivityMonitorConfig config, Object invokedObject, String className,
                       String methodName, Object[] params, Throwable thrown, Object returnValue) {
        if (state != null && demarcator() != null) {
            demarcator().endContinuingTransactionAndRemoveCurrentThread();
        }
    }
}
