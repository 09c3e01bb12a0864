package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InvocationBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

/**
 * An entry point interceptor that starts its transaction only while it is enabled and its own
 * entry test passes; the request is the intercepted call unless a subclass builds its own, and the
 * entry begins once the transaction has started.
 */
public abstract class EntryPointInterceptorBase extends BaseTransactionInterceptor {
    public static volatile boolean toggleFlag;

    protected boolean isEnabled() {
        return true;
    }

    protected boolean shouldStartEntry(Object objectInstance, String className, String methodName, Object[] params) {
        return true;
    }

    protected void beginEntry(InterceptionContext interceptionContext, String className, TransactionContext3 txContext) {
    }

    public boolean isCurrentInterceptor(ThreadContext threadContext, int interceptorIndex) {
        return threadContext != null && threadContext.getCapturedData() == this;
    }

    @Override
    public TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.POJO;
    }

    @Override
    protected TransactionContext3 buildRequestInfo(InterceptionContext interceptionContext, Object object,
            String className, String methodName, Object[] params, int classLoaderId) {
        return new InvocationBuilder().build(object, className, methodName, params);
    }

    @Override
    protected void onTransactionStarted(InterceptionContext interceptionContext, String className,
            TransactionContext3 requestInfo) {
        beginEntry(interceptionContext, className, requestInfo);
    }

    @Override
    protected boolean shouldStartTransaction(ThreadContext threadCtx, Object object, String className,
            String methodName, Object[] params, int classLoaderId) {
        return isEnabled() && shouldStartEntry(object, className, methodName, params)
                && super.shouldStartTransaction(threadCtx, object, className, methodName, params, classLoaderId);
    }
}
