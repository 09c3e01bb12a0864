package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.BatchCounter;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.List;
import java.util.Map;

/**
 * Builds the detail strings of JDBC exit calls: batch summaries and SQL with its bind values filled in.
 */
public final class CallDetailUtil {

    private CallDetailUtil() {
    }

    public static void applyDetails(SnapshotExitCall exitCall, BatchedStatementInfo info) {
        StringBuilder detail = new StringBuilder();
        if (info.getSql() != null) {
            detail.append(info.getSql()).append('\n');
        }
        appendStatements(info.getStatementCounts(), detail);
        exitCall.setDetailString(detail.toString());
        if (!info.getBindVariables().isEmpty()) {
            exitCall.addBindVariables(info.getBindVariables());
        }
        exitCall.setQueryDroppedCount(info.getDroppedCount());
        exitCall.setPreparedStmtBatch(true);
    }

    public static void appendStatements(Map<String, BatchCounter> statements, StringBuilder out) {
        for (Map.Entry<String, BatchCounter> entry : statements.entrySet()) {
            out.append(entry.getKey()).append(" [").append(entry.getValue().getCount()).append("]\n");
        }
    }

    public static void prepareDetailString(SnapshotExitCall exitCall, boolean substitute) {
        if (!substitute || exitCall.isPrepStmtValuesSubstituted() || exitCall.isPreparedStmtBatch()
                || !exitCall.hasBindVariables() || exitCall.getDetailString() == null) {
            return;
        }
        List<Object[]> binds = exitCall.getListOfBindVariables();
        exitCall.setDetailString(substitute(exitCall.getDetailString(), binds.get(0)));
        exitCall.setPrepStmtValuesSubstituted(true);
    }

    public static void prepareForCallGraph(SnapshotExitCall exitCall, boolean substitute) {
        if (exitCall != null) {
            prepareDetailString(exitCall, substitute);
        }
    }

    static String substitute(String sql, Object[] values) {
        if (values == null || values.length == 0) {
            return sql;
        }
        StringBuilder out = new StringBuilder(sql.length() + values.length * 8);
        int index = 0;
        char quote = 0;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '?' && index < values.length) {
                out.append(format(values[index++]));
                continue;
            }
            out.append(c);
        }
        return out.toString();
    }

    private static String format(Object value) {
        if (value == null || value == SqlStatementClassifier.NULL_MARKER) {
            return "NULL";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
