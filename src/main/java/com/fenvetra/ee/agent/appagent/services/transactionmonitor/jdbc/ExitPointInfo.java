package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import java.util.Map;

/**
 * A classified SQL statement: its parameterized text, its statement category and its bind attributes.
 */
public class ExitPointInfo {
    private final String sql;
    private final String category;
    private final Map<Integer, Object> attributes;

    public ExitPointInfo(String sql, String category, Map<Integer, Object> attributes) {
        this.sql = sql;
        this.category = category;
        this.attributes = attributes;
    }

    public String getSql() {
        return sql;
    }

    public String getDisplayName() {
        return category + " " + sql;
    }

    @Override
    public String toString() {
        return "ExitPointInfo[" + category + ", " + sql + ", " + attributes + "]";
    }
}
