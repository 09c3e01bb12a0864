package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import java.sql.Connection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The database connection id found for each open JDBC connection, so that it is looked up once per connection.
 */
final class ConnectionIdRegistry {
    private static final Map<Connection, String> IDS = Collections.synchronizedMap(new WeakHashMap<Connection, String>());

    private ConnectionIdRegistry() {
    }

    static boolean hasId(Connection connection) {
        return IDS.containsKey(connection);
    }

    static String getId(Connection connection) {
        return IDS.get(connection);
    }

    static void setId(Connection connection, String id) {
        IDS.put(connection, id);
    }
}
