package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;

/**
 * Continues on this thread the transaction that was handed off with the
 * intercepted object (recorded by {@link CorrelationInterceptor}) and
 * releases the thread when the continuation ends.
 */
public class ContinuationInterceptor extends AMethodInterceptor {
    private static final ThreadLocal<Boolean> continued = new ThreadLocal<Boolean>();

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public String getDescription() {
        return "Continues a handed-off transaction on the thread that picks it up";
    }

    @Override
    public void onMethodBegin(MethodExecutionEnvironment environment) {
        TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
        if (monitor == null || monitor.getCurrentThreadContext() != null) {
            return;
        }
        TransactionState state = monitor.getContinuingState(environment.getInvokedObject());
        if (state != null && state.getDefinition() != null) {
            monitor.getThreadState().setThreadContext(state.getDefinition());
            continued.set(Boolean.TRUE);
        }
    }

    @Override
    public void onMethodEnd(MethodExecutionEnvironment environment) {
        if (Boolean.TRUE.equals(continued.get())) {
            continued.remove();
            TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
            if (monitor != null) {
                monitor.unbindFromThread();
            }
        }
    }
}
