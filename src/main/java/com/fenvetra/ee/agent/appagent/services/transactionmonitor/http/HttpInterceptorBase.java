package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallHandler;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public abstract class HttpInterceptorBase extends ExitCallInterceptor {
    public static int retryCount;
    public static int flowCounter;

    protected abstract HttpExitCall createExitCall(Object invokedObject, String className, String methodName,
                                                   Object[] params);

    protected abstract void addCorrelationHeader(Object invokedObject, String className, String methodName,
                                                 Object[] params, Throwable thrown, Object returnValue,
                                                 TransactionContext2 context, int stackFrameIndex);

    @Override
    protected ExitCallContext startExitCall(InterceptionContext interceptionContext, ExitCallInterceptor callInterceptor,
                                            Object invokedObject, String className, String methodName,
                                            Object[] params, int stackFrameIndex) {
        if (!isEnabled() || !isActive()) {
            return null;
        }
        HttpExitCall call = createExitCall(invokedObject, className, methodName, params);
        if (call == null) {
            return null;
        }
        return new HttpTransactionConfig(this, call);
    }

    @Override
    protected void captureState(Object invokedObject, String className, String methodName, Object[] params,
                                Throwable thrown, Object returnValue, TransactionContext2 context,
                                int stackFrameIndex) {
        if (shouldCorrelate() && isHeaderInjectionEnabled()) {
            addCorrelationHeader(invokedObject, className, methodName, params, thrown, returnValue, context,
                    stackFrameIndex);
        }
    }

    @Override
    protected void addCallDetails(ExitCallContext exitContext, Object invokedObject, String className,
                                  String methodName, Object[] params, Throwable thrown, Object returnValue,
                                  SnapshotExitCall snapshotCall) {
        if (exitContext instanceof HttpTransactionConfig) {
            snapshotCall.setDetailString(((HttpTransactionConfig) exitContext).getDefinition().getDetailString());
        }
    }

    @Override
    protected ExitCallHandler createExitCallHandler(Object invokedObject, String className, String methodName,
                                                    Object[] params, Throwable thrown, Object returnValue,
                                                    TransactionContext txContext, ExitCallContext exitContext) {
        return ServiceLocator.getExitCallHandler();
    }

    @Override
    protected boolean isCallTracked(ExitCallContext exitContext) {
        return accepts(exitContext);
    }

    @Override
    protected boolean isAsyncCall(ExitCallContext exitContext) {
        return isAsyncCapable();
    }

    @Override
    protected boolean requiresSnapshot() {
        return true;
    }

    @Override
    protected boolean shouldCaptureAtLevel(int stackFrameIndex) {
        return true;
    }

    @Override
    protected boolean shouldCaptureOnEnd(int stackFrameIndex) {
        return false;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }

    protected boolean accepts(ExitCallContext exitContext) {
        return true;
    }

    protected boolean isAsyncCapable() {
        return false;
    }

    protected boolean isEnabled() {
        return true;
    }

    protected boolean isActive() {
        return true;
    }

    protected boolean shouldCorrelate() {
        return true;
    }

    protected boolean isHeaderInjectionEnabled() {
        return true;
    }
}
