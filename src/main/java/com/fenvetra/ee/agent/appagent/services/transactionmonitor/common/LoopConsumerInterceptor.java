package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * A consumer that takes its payloads one by one in a loop: the transaction of
 * a payload lasts until the loop takes the next one.
 */
public class LoopConsumerInterceptor extends ConsumerInterceptor {
    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();

    @Override
    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    @Override
    protected Object begin(ActivityMonitorConfig config, Object invokedObject, String className, String methodName,
                           Object[] params) {
        if (demarcator() != null && TransactionMonitor.getInstance() != null
                && TransactionMonitor.getInstance().getCurrentTransaction() != null) {
            demarcator().endContinuingTransactionAndRemoveCurrentThread();
        }
        return super.begin(config, invokedObject, className, methodName, params);
    }

    @Override
    protected void end(Object state, ActivityMonitorConfig config, Object invokedObject, String className,
                       String methodName, Object[] params, Throwable thrown, Object returnValue) {
    }
}
