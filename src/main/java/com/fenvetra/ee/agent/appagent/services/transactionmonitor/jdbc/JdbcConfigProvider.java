package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

/**
 * Source of the JDBC driver classes to instrument and of the limit that bounds their dynamic discovery.
 */
public interface JdbcConfigProvider {
}
