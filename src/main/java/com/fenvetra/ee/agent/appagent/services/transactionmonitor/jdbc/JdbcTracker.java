package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

/**
 * Per-thread record of the statements in flight: their SQL, bind values and batches.
 */
public interface JdbcTracker {

    void put(Object key, String sql, boolean track);

    void remove(Object key, boolean track);

    String lookupSql(Object key);

    void setBindValue(Object statement, Integer parameterIndex, Object bindValue);

    void removeBindValues(Object statement);

    Object[] getBindValues(Object statement);

    void recordStatement(Object statement, String sql);

    void recordExecution(Object statement);

    void forget(Object statement);

    BatchedStatementInfo findBatchInfo(Object statement);

    void clear();

    void attach(Thread thread);

    void flush();
}
