/*
 * Exit-point interceptor for a JDBC Statement call that reports the batch DebugFlags gathered
 * during addBatch and clears that batch data when the call ends. It extends
 * JdbcConnectionExitPoint, supplying the connection through the statement's getConnection and the
 * snapshot details through addCallDetails. addCallDetails does its work only while the transaction
 * is snapshotting or provisioning is active. It chooses one detail form: custom details, SQL with
 * bind variables, per-SQL statement counts, or fallback text.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.util.BatchCounter;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

public class UpdateBatchInterceptor extends JdbcConnectionExitPoint {

    private static final Logger logger;
    private static final int interceptorId;
    /**
     * Read once per instance; the static block has already set logger before any instance exists.
     */
    private final boolean traceEnabled = logger.isTraceEnabled();

    private static final String name;
    private static final String description;
    private static final String prefix;

    private static NameValuePair[] properties;
    private static final String[] texts;

    static {
        String[] decoded = new String[5];
        description = decode(toChars(""));
        prefix = decode(toChars(""));
        name = decode(toChars(""));
        decoded[0] = decode(toChars(""));
        decoded[1] = decode(toChars(""));
        decoded[2] = decode(toChars(""));
        decoded[3] = decode(toChars(""));
        decoded[4] = decode(toChars(""));
        texts = decoded;
        logger = Logger.getLogger(decode(toChars("")));
        interceptorId = FastInterceptorClassRegistry.Id.JDBCUpdateBatchInteceptor.ordinal();
        // A single fixed name and value pair, attached to every snapshot exit call this class
        // details.
        properties = new NameValuePair[]{new NameValuePair(texts[3], texts[4])};
    }


    @Override
    public void onMethodEnd(Object invokingObject, Object returnValue, String className, String methodName,
                            Object[] methodParams, Throwable exception, Object transactionContextObj,
                            int pathNodeId) {
        // The exit call context is captured before the base class handles the end. Batch data is
        // cleared only when that context matches this invoking statement.
        ExitCallContext exitCallContext = TransactionMonitorService.getTransactionMonitor().getCurrentExitCallContext();
        super.onMethodEnd(invokingObject, returnValue, className, methodName, methodParams, exception,
                transactionContextObj,
                pathNodeId);

        if((exitCallContext != null) && exitCallContext.matches(invokingObject)) {
            DebugFlags.clearBatch(returnValue);
        }
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    protected Connection getConnection(Object invokingObject, Object[] params,
                                       Object returnValue)
            throws SQLException {
        // The invoking object must be a java.sql.Statement, otherwise ClassCastException is
        // thrown. A closed statement can throw SQLException from getConnection.
        return ((Statement) invokingObject).getConnection();
    }

    @Override
    protected void addCallDetails(ExitCallContext exitCallContext, Object invokingObject, String className,
            String methodName, Object[] methodParams, Throwable exception, Object transactionContextObj,
            SnapshotExitCall snapshotExitCall) {
        boolean b1 = JdbcConnectionExitPoint.debugFlag;
        TransactionContext2 transactionContext = TransactionMonitorService.getTransactionMonitor().getCurrentTransactionContext();
        if(transactionContext == null) {
            return;
        }

        if(!transactionContext.isSnapshotting() && !SnapshotService3.txnSnapshotProvisionActive) {
            return;
        }


        // Properties are set before any of the returns below, so even calls with no batch info
        // carry them.
        snapshotExitCall.setProperties(properties);
        BatchedStatementInfo batchedStatementInfo = DebugFlags.getBatchInfo(invokingObject);
        // No batch info recorded for this statement: the detail is texts[2] followed by
        // DebugFlags' statement detail when one exists, otherwise texts[0] alone.
        if(batchedStatementInfo == null) {
            String statementDetail = DebugFlags.getStatementDetail(invokingObject, className);
            if(statementDetail != null) {
                snapshotExitCall.setDetailString(texts[2] + statementDetail);
                if(!b1)
                    return;
            }
            snapshotExitCall.setDetailString(texts[0]);
            return;
        }
        // Custom details take precedence over everything else held in the batch info.
        if(batchedStatementInfo.hasCustomDetails()) {
            CallDetailUtil.applyDetails(snapshotExitCall, batchedStatementInfo);
            if(!b1)
                return;
        }
        // With bind capture on, the SQL and its bind variables are reported when any were
        // captured. Otherwise every counted statement is listed under texts[1] by
        // CallDetailUtil.appendStatements. Either way the method returns here, so the forms below
        // apply only while bind capture is off.
        if(DbCamConfigListener.isBindCaptureEnabled()) {
            List bindVariables;
            bindDetails: {
                if(((null != (bindVariables = batchedStatementInfo.getBindVariables())) && (bindVariables.size() > 0))) {
                    snapshotExitCall.setDetailString(batchedStatementInfo.getSql());
                    snapshotExitCall.addBindVariables(batchedStatementInfo.getBindVariables());
                    snapshotExitCall.setQueryDroppedCount(batchedStatementInfo.getDroppedCount());
                    snapshotExitCall.setPreparedStmtBatch(true);
                    if(!b1)
                        break bindDetails;
                }
                Map<String, BatchCounter> statements;
                if(((null != (statements = batchedStatementInfo.getStatementCounts())) && !statements.isEmpty())) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(texts[1]).append("\n");
                    CallDetailUtil.appendStatements(statements, stringBuilder);
                    snapshotExitCall.setDetailString(stringBuilder.toString());
                    snapshotExitCall.setQueryDroppedCount(batchedStatementInfo.getDroppedCount());
                    snapshotExitCall.setPreparedStmtBatch(true);
                }
            }
            if(!b1)
                return;
        }
        Map<String, BatchCounter> statementCounts;
        if(((null != (statementCounts = batchedStatementInfo.getStatementCounts())) && !statementCounts.isEmpty())) {
            // Only the first key of the counts map and its addBatch count are reported. Which key
            // comes first depends on the map's iteration order.
            String sql = statementCounts.keySet().iterator().next();
            snapshotExitCall.setDetailString(sql);
            snapshotExitCall.setAddBatchCountForPS(statementCounts.get(sql).getCount());
            snapshotExitCall.setQueryDroppedCount(batchedStatementInfo.getDroppedCount());
            snapshotExitCall.setPreparedStmtBatch(true);
            if(!b1)
                return;
        }
        List bindVariables;
        // Used only when the statement counts are null or empty: reports the batch SQL with its
        // bind variables.
        if(((null != (bindVariables = batchedStatementInfo.getBindVariables())) && (bindVariables.size() > 0))) {
            snapshotExitCall.setDetailString(batchedStatementInfo.getSql());
            snapshotExitCall.addBindVariables(batchedStatementInfo.getBindVariables());
            snapshotExitCall.setQueryDroppedCount(batchedStatementInfo.getDroppedCount());
            snapshotExitCall.setPreparedStmtBatch(true);
        }

    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    // Single-character literals get an extra XOR before the keyed decoding.
    private static char[] toChars(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x79;
        }
        return chars;
    }

    // Decodes the characters with a repeating five-value XOR key.
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 80 :
                    i % 5 == 1 ? 117 :
                            i % 5 == 2 ? 17 :
                                    i % 5 == 3 ? 29 : 121));
        }
        return new String(chars).intern();
    }
}
