package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;

/**
 * Ends the transaction that {@link ServiceEntryInterceptor} began for a
 * service object when the service finishes the request.
 */
public class ServiceExitInterceptor extends AMethodInterceptor {

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public String getDescription() {
        return "Ends the transaction of a service when it finishes a request";
    }

    @Override
    public void onMethodBegin(MethodExecutionEnvironment environment) {
    }

    @Override
    public void onMethodEnd(MethodExecutionEnvironment environment) {
        TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
        TransactionManager transactionService = monitor != null ? monitor.getTransactionService() : null;
        if (transactionService != null) {
            transactionService.endTransaction(ServiceEntryInterceptor.keyOf(environment), false);
        }
    }
}
