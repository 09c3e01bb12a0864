package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import java.util.Map;

/**
 * Empties the maps of a shared statement cache when the transaction monitor sweeps its caches.
 */
class CacheSweeper implements Runnable {
    private final Map<Object, String> sqlByStatement;
    private final Map<Object, BatchedStatementInfo> statsByStatement;
    private final Map<Object, Object[]> bindValuesByStatement;

    CacheSweeper(Map<Object, String> sqlByStatement, Map<Object, BatchedStatementInfo> statsByStatement,
                 Map<Object, Object[]> bindValuesByStatement) {
        this.sqlByStatement = sqlByStatement;
        this.statsByStatement = statsByStatement;
        this.bindValuesByStatement = bindValuesByStatement;
    }

    public void run() {
        sqlByStatement.clear();
        statsByStatement.clear();
        bindValuesByStatement.clear();
    }
}
