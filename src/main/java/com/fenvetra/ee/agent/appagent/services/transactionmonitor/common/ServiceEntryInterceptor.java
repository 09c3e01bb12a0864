package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;

/**
 * Begins a transaction when a service object starts handling a request; the
 * transaction is keyed by the service object so that
 * {@link ServiceExitInterceptor} ends the same one.
 */
public class ServiceEntryInterceptor extends AMethodInterceptor {

    static String keyOf(MethodExecutionEnvironment environment) {
        return environment.getClassName() + "@" + System.identityHashCode(environment.getInvokedObject());
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public String getDescription() {
        return "Begins a transaction when a service starts handling a request";
    }

    @Override
    public void onMethodBegin(MethodExecutionEnvironment environment) {
        TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
        if (monitor == null || monitor.isSuspended() || monitor.getCurrentTransaction() != null) {
            return;
        }
        TransactionManager transactionService = monitor.getTransactionService();
        if (transactionService != null) {
            transactionService.beginTransaction(keyOf(environment), null, false);
        }
    }

    @Override
    public void onMethodEnd(MethodExecutionEnvironment environment) {
    }
}
