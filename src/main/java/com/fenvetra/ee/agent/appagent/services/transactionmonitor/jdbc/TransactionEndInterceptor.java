package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Exit point of the methods that end a database transaction on a connection; the call's detail is the
 * method that ended it.
 */
public class TransactionEndInterceptor extends JdbcConnectionExitPoint {

    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();

    @Override
    protected Connection getConnection(Object instance, Object[] params, Object returnValue) throws SQLException {
        return (Connection) instance;
    }

    @Override
    protected void addCallDetails(ExitCallContext context, Object instance, String className, String methodName,
                                  Object[] params, Throwable thrown, Object returnValue, SnapshotExitCall call) {
        call.setDetailString(methodName);
    }

    @Override
    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    @Override
    public String getName() {
        return "TransactionEndInterceptor";
    }

    @Override
    public String getDescription() {
        return "Reports the end of a database transaction as an exit call";
    }
}
