package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class JdbcStatementCacheTest {

    @Test
    void bindValuesOfAPreparedStatementFollowItsPlaceholders() {
        JdbcStatementCache cache = new JdbcStatementCache(false);
        Object statement = new Object();
        cache.put(statement, "update t set a = ?, b = ':skip?' where c = :name");

        cache.setBindValue(statement, 2, "x");
        cache.setBindValue(statement, 1, 7);
        cache.setBindValue(statement, 3, "beyond the placeholders");

        assertEquals("update t set a = ?, b = ':skip?' where c = :name", cache.get(statement));
        assertArrayEquals(new Object[] { 7, "x" }, cache.getBindValues(statement));

        cache.remove(statement);
        assertNull(cache.get(statement));
        assertNull(cache.getBindValues(statement));
    }

    @Test
    void bindValuesOfAnUnknownStatementAreDropped() {
        JdbcStatementCache cache = new JdbcStatementCache(false);
        Object statement = new Object();
        cache.setBindValue(statement, 1, "x");
        assertNull(cache.getBindValues(statement));
    }
}
