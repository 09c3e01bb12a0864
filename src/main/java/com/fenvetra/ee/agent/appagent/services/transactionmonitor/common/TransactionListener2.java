package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import java.util.Set;

/**
 * Receives the values stored under a key of the transaction monitor
 * configuration when they change.
 */
public interface TransactionListener2 {
    void consume(String key, Set<String> values);
}
