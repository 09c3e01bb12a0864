package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Demarcates a custom activity: the call is a transaction of its own, named
 * by the activity's naming rules.
 */
public class DemarcatorInterceptor extends ActivityInterceptor {
    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();

    @Override
    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    @Override
    protected Object begin(ActivityMonitorConfig config, Object invokedObject, String className, String methodName,
                           Object[] params) {
        if (demarcator() == null) {
            return null;
        }
        return demarcator().beginOriginatingTransactionAndAddCurrentThread(
                activityName(config, invokedObject, className, methodName, params), null);
    }

    @Override
    protected void end(Object state, ActivityMonitorConfig config, Object invokedObject, String className,
                       String methodName, Object[] params, Throwable thrown, Object returnValue) {
        if (state != null && demarcator() != null) {
            demarcator().endOriginatingTransactionAndRemoveCurrentThread();
        }
    }
}
