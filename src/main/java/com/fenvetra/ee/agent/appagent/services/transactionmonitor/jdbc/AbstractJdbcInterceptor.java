package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Exit point of the execute methods of prepared statements: the SQL is the one recorded when the
 * statement was prepared, and the bind values are those set on the statement since.
 */
public class AbstractJdbcInterceptor extends JdbcStatementExitPoint {

    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();

    @Override
    protected void addCallDetails(ExitCallContext context, Object invokedObj, String className, String methodSignature,
                                  Object[] params, Throwable error, Object returnValue, SnapshotExitCall sec) {
        String sql = DebugFlags.getStatementDetail(invokedObj, className);
        if (sql != null) {
            sec.setDetailString(sql);
        }
        NameValuePair[] properties = buildProperties(invokedObj, className, methodSignature, params, error, returnValue);
        String connectionName = resolveConnectionName(invokedObj, params, returnValue);
        if (connectionName != null) {
            NameValuePair[] withName = new NameValuePair[properties.length + 1];
            System.arraycopy(properties, 0, withName, 0, properties.length);
            withName[properties.length] = new NameValuePair("Connection", connectionName);
            properties = withName;
        }
        sec.setProperties(properties);
        DebugFlags.getTracker().removeBindValues(invokedObj);
    }

    protected Connection getStatement(Object statement, Object[] params, Object returnValue) throws SQLException {
        return getConnection(statement, params, returnValue);
    }

    @Override
    public void onMethodEnd2(Object state, Object invokedObject, String className, String methodName, Object[] params,
                             Throwable error, Object returnValue, int cacheState) {
        finishCall(state, invokedObject, className, methodName, params, error, returnValue, cacheState);
    }

    public void finishCall(Object state, Object invokedObject, String className, String methodName, Object[] params,
                           Throwable error, Object returnValue, int cacheState) {
        super.onMethodEnd2(state, invokedObject, className, methodName, params, error, returnValue, cacheState);
    }

    @Override
    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    @Override
    public String getName() {
        return "AbstractJdbcInterceptor";
    }

    @Override
    public String getDescription() {
        return "Reports the execution of a prepared JDBC statement as an exit call";
    }
}
