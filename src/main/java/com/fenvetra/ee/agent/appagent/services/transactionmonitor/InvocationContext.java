package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InvocationBuilder;

/**
 * An intercepted call together with the transaction it runs in, for the detectors and data
 * collectors that read the call's target and write to the transaction's snapshot.
 */
public class InvocationContext extends InvocationBuilder {
    private TransactionContext2 activity;

    public InvocationContext() {
    }

    public CallState getCallState() {
        return new CallState(getInvocation());
    }

    public TransactionContext2 getActivity() {
        if (activity == null) {
            activity = TransactionMonitorService.getTransactionMonitor().getCurrentTransaction();
        }
        return activity;
    }

    /**
     * The target and arguments of the intercepted call.
     */
    public static final class CallState {
        private final MethodExecutionEnvironment invocation;

        CallState(MethodExecutionEnvironment invocation) {
            this.invocation = invocation;
        }

        public Object getTarget() {
            return invocation != null ? invocation.getInvokedObject() : null;
        }

        public Object[] getArguments() {
            return invocation != null ? invocation.getParamValues() : null;
        }
    }
}
