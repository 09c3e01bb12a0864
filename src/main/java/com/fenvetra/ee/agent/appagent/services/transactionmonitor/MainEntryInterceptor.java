package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

/**
 * Starts a POJO business transaction when a monitored entry method of a stand-alone program begins
 * and ends it when the method returns, while the service monitor is enabled.
 */
public abstract class MainEntryInterceptor extends AFastMethodInterceptor {
    private static final Object STARTED = new Object();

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
        TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
        if (!ServiceMonitorConfigurer.enabled || monitor == null || monitor.getCurrentTransaction() != null) {
            return null;
        }
        monitor.startTransaction(TransactionEntryPointType.POJO, BusinessTransactionType.POJO);
        monitor.setPendingName(className + "." + methodName);
        return STARTED;
    }

    @Override
    public void onMethodEnd(Object state, Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrown, Object returnValue, int transformationId) {
        if (state == STARTED) {
            TransactionMonitorService.getTransactionMonitor().endTransaction();
        }
    }
}
