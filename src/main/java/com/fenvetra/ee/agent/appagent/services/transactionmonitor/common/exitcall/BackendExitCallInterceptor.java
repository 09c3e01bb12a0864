package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * The exit point of the methods that a custom exit call rule names: each call
 * is a custom exit call to the backend named by the matching rule.
 */
public class BackendExitCallInterceptor extends AbstractExitPointInterceptor {

    @Override
    protected boolean isCollectingMetrics() {
        return true;
    }

    @Override
    protected boolean shouldResolveExitCall() {
        return true;
    }

    @Override
    protected boolean isSnapshotCapable() {
        return true;
    }

    @Override
    protected ExitCall createExitCall(MethodExecutionEnvironment environment, TransactionContext context) {
        return new CustomExitCall2(environment);
    }

    @Override
    protected void startSnapshot(MethodExecutionEnvironment environment, TransactionContext2 context) {
    }

    @Override
    protected void recordSnapshotCall(MethodExecutionEnvironment environment, SnapshotExitCall exitCall) {
        exitCall.setDetailString(environment.getClassName() + "." + environment.getMethodName());
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public String getDescription() {
        return "Custom exit call to a backend named by an exit call rule";
    }
}
