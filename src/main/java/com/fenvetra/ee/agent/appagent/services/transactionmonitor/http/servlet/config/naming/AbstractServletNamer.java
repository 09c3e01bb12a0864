package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.NamingScheme;

import java.util.Map;

public abstract class AbstractServletNamer implements NamingScheme {
    public static int counter;

    public abstract String resolve(TransactionContext3 context, Map<String, String> properties);

    public String resolveName(TransactionContext3 context, Map<String, String> namingProperties) {
        return resolve(context, namingProperties);
    }
}
