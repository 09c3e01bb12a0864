package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

/**
 * The transaction context of an intercepted method call: it keeps the invoked
 * object, class, method and arguments for the matchers and namers.
 */
public class InvocationBuilder extends TransactionContext3 {
    private MethodExecutionEnvironment invocation;

    public InvocationBuilder() {
        super(System.currentTimeMillis(), null);
    }

    public InvocationBuilder build(Object invokedObject, String className, String methodName, Object[] params) {
        this.invocation = new MethodExecutionEnvironment(invokedObject, className, methodName, params);
        return this;
    }

    public MethodExecutionEnvironment getInvocation() {
        return this.invocation;
    }

    public MethodExecutionEnvironment getInvocationContext() {
        return this.invocation;
    }

    public MethodExecutionEnvironment getEnvironment() {
        return this.invocation;
    }

    public MethodExecutionEnvironment getExecutionEnvironment() {
        return this.invocation;
    }

    public MethodExecutionEnvironment getMethodExecutionEnvironment() {
        return this.invocation;
    }
}
