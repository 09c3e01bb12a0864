package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService3;
import com.fenvetra.ee.agent.util.BatchCounter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The statements and bind values that a statement collects for one batch.
 */
public class BatchedStatementInfo {
    private final boolean statementBatch;
    private final Map<String, BatchCounter> statementCounts = new LinkedHashMap<String, BatchCounter>();
    private final List<Object[]> bindVariables = new ArrayList<Object[]>();
    private String sql;
    private int batchSize;
    private int executionCount;
    private int bindCount;
    private int droppedCount;

    public BatchedStatementInfo(boolean statementBatch) {
        this.statementBatch = statementBatch;
    }

    public void addStatement(String statementSql) {
        BatchCounter counter = statementCounts.get(statementSql);
        if (counter == null) {
            if (statementCounts.size() >= SnapshotService3.maxTrackedValue) {
                droppedCount++;
                return;
            }
            counter = new BatchCounter(0);
            statementCounts.put(statementSql, counter);
        }
        counter.incrementAndGet();
        batchSize++;
    }

    public void addBatch(String statementSql, Object[] binds) {
        this.sql = statementSql;
        executionCount++;
        if (bindVariables.size() >= SnapshotService3.maxTrackedValue) {
            droppedCount++;
            return;
        }
        bindVariables.add(binds);
        bindCount += binds.length;
    }

    public void flush() {
        bindVariables.clear();
        bindCount = 0;
    }

    public void reset() {
        statementCounts.clear();
        bindVariables.clear();
        sql = null;
        batchSize = 0;
        executionCount = 0;
        bindCount = 0;
        droppedCount = 0;
    }

    public boolean hasCustomDetails() {
        return statementBatch && !statementCounts.isEmpty() && !bindVariables.isEmpty();
    }

    public String getSql() {
        return sql;
    }

    public List<Object[]> getBindVariables() {
        return bindVariables;
    }

    public Map<String, BatchCounter> getStatementCounts() {
        return statementCounts;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public int getExecutionCount() {
        return executionCount;
    }

    public int getBindCount() {
        return bindCount;
    }

    public int getDroppedCount() {
        return droppedCount;
    }

    @Override
    public String toString() {
        return "BatchedStatementInfo[sql=" + sql + ", statements=" + statementCounts.size()
                + ", binds=" + bindVariables.size() + ", dropped=" + droppedCount + "]";
    }
}
