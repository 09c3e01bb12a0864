package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;

/**
 * Method interceptor bound to the web socket send methods: when one of them
 * ends inside a transaction, it hands the call to the web socket exit point.
 */
public class WebSocketExitInterceptor extends AMethodInterceptor {

    @Override
    public String getName() {
        return getClass().getName();
    }

    @Override
    public String getDescription() {
        return getClass().getSimpleName();
    }

    @Override
    public void onMethodBegin(MethodExecutionEnvironment environment) {
    }

    @Override
    public void onMethodEnd(MethodExecutionEnvironment environment) {
        TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
        TransactionContext2 transaction = monitor != null ? monitor.getCurrentTransaction() : null;
        if (transaction == null) {
            return;
        }
        WebSocketExitCallContext exitCall = new WebSocketExitCallContext();
        transaction.setCurrentExitCall(exitCall);
        WebSocketExitPointInterceptor.getInstance().onInvocation(environment.getInvokedObject(),
                environment.getClassName(), environment.getMethodName(), environment.getParamValues(),
                environment.getThrownException(), environment.getReturnValue(), monitor.getThreadContext(), exitCall);
    }
}
