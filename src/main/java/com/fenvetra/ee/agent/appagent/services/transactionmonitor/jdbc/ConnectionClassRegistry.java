package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The JDBC connection classes seen as direct driver connections, which need no unwrapping.
 */
final class ConnectionClassRegistry {
    private static final ConnectionClassRegistry INSTANCE = new ConnectionClassRegistry();

    private final Set<String> classNames = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private ConnectionClassRegistry() {
    }

    static ConnectionClassRegistry getInstance() {
        return INSTANCE;
    }

    void register(Class<?> connectionClass) {
        classNames.add(connectionClass.getName());
    }

    boolean isRegistered(Class<?> connectionClass) {
        return classNames.contains(connectionClass.getName());
    }
}
