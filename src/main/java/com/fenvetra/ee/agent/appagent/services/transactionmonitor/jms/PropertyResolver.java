package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;

import java.util.Map;

/**
 * Reads one naming property of a tracked JMS call, such as its destination or a message property.
 */
public abstract class PropertyResolver {
    protected static volatile boolean flag;

    public abstract String resolve(TransactionContext3 transaction, Map<String, String> propertyMap);
}
