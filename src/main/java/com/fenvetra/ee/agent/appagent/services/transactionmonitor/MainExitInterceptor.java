package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;

/**
 * Ends the business transaction of a stand-alone program when one of the methods that end the
 * program's work is called, so that the transaction is reported before the work stops.
 */
public abstract class MainExitInterceptor extends AFastMethodInterceptor {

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
    public boolean shouldCallOnMethodEnd() {
        return false;
    }

    @Override
    public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId) {
        TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
        if (ServiceMonitorConfigurer.enabled && monitor != null && monitor.getCurrentTransaction() != null) {
            monitor.endTransaction();
        }
        return null;
    }

    @Override
    public void onMethodEnd(Object state, Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrown, Object returnValue, int transformationId) {
    }
}
