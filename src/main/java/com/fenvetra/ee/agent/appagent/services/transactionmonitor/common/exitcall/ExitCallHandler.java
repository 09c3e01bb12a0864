package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;

public interface ExitCallHandler {
    void onInvocation(Object invokedObject, String className, String methodName, Object[] params, Throwable thrown,
                      Object returnValue, TransactionContext context, ExitCallContext exitCallContext);

    boolean isEnabled();
}
