package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The keyspace that each client object was last set to use, so that the
 * exit calls it makes can be named after it.
 */
public final class ExitPointParams {
    private static final String EMPTY = "";
    private static final Map<Object, String> keyspaces = Collections.synchronizedMap(new WeakHashMap<Object, String>());

    private ExitPointParams() {
    }

    public static void setKeyspace(Object client, String keyspace) {
        if (client == null) {
            return;
        }
        if (keyspace == null) {
            keyspaces.remove(client);
        } else {
            keyspaces.put(client, keyspace);
        }
    }

    public static String extractName(Object client) {
        return client != null ? keyspaces.get(client) : null;
    }

    public static String stringValueOf(Object client) {
        String keyspace = extractName(client);
        return keyspace != null ? keyspace : EMPTY;
    }
}
