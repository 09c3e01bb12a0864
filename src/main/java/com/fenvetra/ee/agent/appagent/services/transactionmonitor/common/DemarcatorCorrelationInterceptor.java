package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CorrelationContext;

/**
 * Correlates a demarcated custom activity with the transaction that produced
 * its payload.
 */
public class DemarcatorCorrelationInterceptor extends ActivityInterceptor {
    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();

    @Override
    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    @Override
    protected Object begin(ActivityMonitorConfig config, Object invokedObject, String className, String methodName,
                           Object[] params) {
        CorrelationContext correlation = findCorrelation(config, invokedObject, className, methodName, params, null);
        if (correlation != null && TransactionMonitor.getInstance() != null) {
            TransactionMonitor.getInstance().applyCorrelation(correlation.getCorrelationString());
        }
        return null;
    }

    @Override
    protected void end(Object state, ActivityMonitorConfig config, Object invokedObject, String className,
                       String methodName, Object[] params, Throwable thrown, Object returnValue) {
    }
}
