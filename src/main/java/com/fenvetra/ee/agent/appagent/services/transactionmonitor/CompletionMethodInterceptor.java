package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;

/**
 * Completes the current entry of a stand-alone program's business transaction when a monitored
 * completion method returns.
 */
public class CompletionMethodInterceptor extends AFastMethodInterceptor {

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
        return null;
    }

    @Override
    public void onMethodEnd(Object state, Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrown, Object returnValue, int transformationId) {
        TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
        if (ServiceMonitorConfigurer.enabled && monitor != null) {
            monitor.completeEntry();
        }
    }
}
