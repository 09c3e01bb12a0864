package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InvocationBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;

import java.util.Map;

/**
 * Names a business transaction after the class of the invocation that
 * started it.
 */
public class ClassTransactionNamer {

    public String getTransactionName(TransactionContext3 context, Map<String, String> properties) {
        if (!(context instanceof InvocationBuilder)) {
            return null;
        }
        MethodExecutionEnvironment invocation = ((InvocationBuilder) context).getMethodExecutionEnvironment();
        return invocation != null ? invocation.getClassName() : null;
    }
}
