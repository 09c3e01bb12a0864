package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BackendInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;

/**
 * Resolves the backend of a custom exit call from the properties that the call collected, or gives
 * it an overflow backend while that backend is not registered.
 */
public class CustomExitCallHandler implements ExitCallHandler {
    private static final CustomExitCallHandler instance = new CustomExitCallHandler();

    public static CustomExitCallHandler getInstance() {
        return instance;
    }

    public void onInvocation(Object invokedObject, String className, String methodName, Object[] params,
            Throwable thrown, Object returnValue, TransactionContext context, ExitCallContext exitCallContext) {
        if (exitCallContext == null || exitCallContext.getExitPointType() == null) {
            return;
        }
        ExitCallInfo info = new ExitCallInfo(exitCallContext.getExitPointType(), exitCallContext.getBackendProperties());
        info.setDisplayName(exitCallContext.getDisplayName());
        ExitCallRegistry registry = AbstractExitCallInterceptor.getCache();
        BackendInfo backend = registry != null ? registry.getBackendForCall(info) : null;
        if (backend != null && backend.getId() != null) {
            exitCallContext.setBackend(backend);
            return;
        }
        exitCallContext.setBackend(info);
        if (registry != null) {
            registry.assignOverflowBackend(info, exitCallContext.getDisplayName());
        }
    }

    public boolean isEnabled() {
        return true;
    }
}
