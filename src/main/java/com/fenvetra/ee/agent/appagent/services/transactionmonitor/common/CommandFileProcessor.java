package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;

/**
 * Re-applies the exit point instrumentation once the application server has
 * processed its deployment commands, so that the classes it loaded get the
 * configured interceptors.
 */
public class CommandFileProcessor extends AMethodInterceptor {

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public String getDescription() {
        return "Re-applies the instrumentation after the server processed its commands";
    }

    @Override
    public void onMethodBegin(MethodExecutionEnvironment environment) {
    }

    @Override
    public void onMethodEnd(MethodExecutionEnvironment environment) {
        TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
        if (monitor != null && environment.getThrownException() == null) {
            monitor.refresh();
        }
    }
}
