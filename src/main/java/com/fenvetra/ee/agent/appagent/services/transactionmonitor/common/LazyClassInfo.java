package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

/**
 * The transaction context of a call whose target class is only known by name;
 * the class is loaded from the invoked object's class loader when a matcher
 * first asks for it.
 */
public class LazyClassInfo extends InvocationBuilder {
    private Class resolvedClass;
    private boolean resolved;

    public TransactionContext3 create(Object invokedObject, String className, String methodName, Object[] params) {
        this.resolvedClass = null;
        this.resolved = false;
        return build(invokedObject, className, methodName, params);
    }

    public Class getResolvedClass() {
        if (!this.resolved) {
            this.resolved = true;
            MethodExecutionEnvironment invocation = getInvocation();
            if (invocation != null && invocation.getClassName() != null) {
                Object target = invocation.getInvokedObject();
                ClassLoader loader = target != null ? target.getClass().getClassLoader()
                        : Thread.currentThread().getContextClassLoader();
                try {
                    this.resolvedClass = Class.forName(invocation.getClassName(), false, loader);
                } catch (ClassNotFoundException e) {
                    this.resolvedClass = null;
                }
            }
        }
        return this.resolvedClass;
    }

    public String getResolvedMethodName() {
        MethodExecutionEnvironment invocation = getInvocation();
        return invocation != null ? invocation.getMethodName() : null;
    }
}
