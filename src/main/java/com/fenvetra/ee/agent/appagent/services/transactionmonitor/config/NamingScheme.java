package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;

import java.util.Map;

public interface NamingScheme {
    String resolveName(TransactionContext3 context, Map<String, String> namingProperties);
}
