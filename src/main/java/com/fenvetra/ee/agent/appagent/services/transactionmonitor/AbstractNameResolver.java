package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.NamingScheme;

import java.util.Map;

/**
 * A naming scheme whose standard name is the class of the intercepted invocation; subclasses add
 * to it or replace it.
 */
public abstract class AbstractNameResolver extends ClassTransactionNamer implements NamingScheme {

    public String resolveName(TransactionContext3 context, Map<String, String> namingProperties) {
        return getTransactionName(context, namingProperties);
    }
}
