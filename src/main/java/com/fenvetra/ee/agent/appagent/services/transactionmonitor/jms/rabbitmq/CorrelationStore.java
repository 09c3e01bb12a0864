package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Correlation headers built for RabbitMQ calls in progress, by the object the call was made with, and the one
 * built last on the current thread; an exit call clears the latter when it starts.
 */
final class CorrelationStore {
    private static final ThreadLocal<String> current = new ThreadLocal<String>();

    private final Map<Object, String> correlations = Collections.synchronizedMap(new IdentityHashMap<Object, String>());

    void put(Object key, String correlation) {
        correlations.put(key, correlation);
        current.set(correlation);
    }

    void remove(Object key) {
        correlations.remove(key);
    }

    static void resetCurrent() {
        current.remove();
    }
}
