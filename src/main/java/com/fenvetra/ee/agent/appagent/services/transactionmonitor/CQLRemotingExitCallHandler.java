package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BackendInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;

/**
 * Resolves the Cassandra backend of a CQL remoting exit call from the properties that identify it,
 * or gives the call an overflow backend when the backend is not registered yet.
 */
public class CQLRemotingExitCallHandler implements ExitCallHandler {

    public void onInvocation(Object invokedObject, String className, String methodName, Object[] params,
            Throwable thrown, Object returnValue, TransactionContext context, ExitCallContext exitCallContext) {
        if (!(exitCallContext instanceof CQLRemotingExitCallContext)) {
            return;
        }
        CQLRemotingExitCallContext call = (CQLRemotingExitCallContext) exitCallContext;
        call.setBackendDefinition(CassandraBackendRegistry.getInstance().getDefaultBackend());
        ExitCallInfo info = call.toExitCallInfo();
        ExitCallRegistry registry = AbstractExitCallInterceptor.getCache();
        BackendInfo backend = registry != null ? registry.getBackendForCall(info) : null;
        if (backend != null && backend.getId() != null) {
            call.setBackend(backend);
            return;
        }
        call.setBackend(info);
        if (registry != null) {
            registry.assignOverflowBackend(info, call.getBackendDescription());
        }
    }

    public boolean isEnabled() {
        return true;
    }
}
