package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.sql.Connection;

/**
 * Finds the driver connection behind a pooled or proxied JDBC connection through the JDBC wrapper interface.
 */
final class ConnectionResolver {
    private static final Logger logger = Logger.getLogger(ConnectionResolver.class.getName());
    private static final ConnectionResolver INSTANCE = new ConnectionResolver();

    private ConnectionResolver() {
    }

    static ConnectionResolver getInstance() {
        return INSTANCE;
    }

    Connection resolve(Connection connection) {
        if (connection == null || ConnectionClassRegistry.getInstance().isRegistered(connection.getClass())) {
            return connection;
        }
        try {
            if (connection.isWrapperFor(Connection.class)) {
                Connection inner = connection.unwrap(Connection.class);
                if (inner != null) {
                    return inner;
                }
            }
        } catch (Throwable t) {
            if (logger.isDebugEnabled()) {
                logger.debug("Cannot unwrap connection of " + connection.getClass().getName(), t);
            }
        }
        return connection;
    }
}
