package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;

import java.util.Map;

/**
 * An EJB entry point interceptor that builds the request of each call itself and records the names
 * of the called component once its transaction has started.
 */
public abstract class AgentCounters extends AbstractEjbEntryPoint {
    protected abstract TransactionContext3 createTransactionContext(InterceptionContext context, Object invokedObject,
            String methodClass, String className, Object[] args, int callerCallPointId);

    protected abstract void recordCallNames(InterceptionContext context, String className,
            TransactionContext3 transactionContext);

    @Override
    protected TransactionContext3 buildRequestInfo(InterceptionContext interceptionContext, Object object,
            String className, String methodName, Object[] params, int classLoaderId) {
        return createTransactionContext(interceptionContext, object, className, methodName, params, classLoaderId);
    }

    @Override
    protected void onTransactionStarted(InterceptionContext interceptionContext, String className,
            TransactionContext3 requestInfo) {
        recordCallNames(interceptionContext, className, requestInfo);
    }

    public void configure(Map<String, String> agentSettings) {
    }
}
