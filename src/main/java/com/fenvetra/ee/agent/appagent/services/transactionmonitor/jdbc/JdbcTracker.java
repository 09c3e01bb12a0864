package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

/**
 * Per-thread record of the statements in flight: their SQL and bind values.
 */
public interface JdbcTracker {

    void remove(Object key, boolean track);

    void setBindValue(Object statement, Integer parameterIndex, Object bindValue);

    void removeBindValues(Object statement);
}
