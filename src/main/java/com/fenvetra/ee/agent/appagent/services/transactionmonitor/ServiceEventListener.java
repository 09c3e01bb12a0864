package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionListener2;

import java.util.Set;

/**
 * Told which classes were matched under a key of the transaction monitor store.
 */
public interface ServiceEventListener extends TransactionListener2 {

    void onClassesMatched(String key, Set<String> classNames);

    default void consume(String key, Set<String> values) {
        onClassesMatched(key, values);
    }
}
