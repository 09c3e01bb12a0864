package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InvocationBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;

/**
 * The request of a call to a Spring bean: the bean, its class, the called method and the
 * arguments; the interception context keeps one per thread and fills it for each call.
 */
public class SpringBeanHandler extends InvocationBuilder {
    public static boolean toggle;

    public TransactionContext3 createTransactionContext(Object invokedObject, String className, String methodName,
            Object[] args) {
        return build(invokedObject, className, methodName, args);
    }
}
