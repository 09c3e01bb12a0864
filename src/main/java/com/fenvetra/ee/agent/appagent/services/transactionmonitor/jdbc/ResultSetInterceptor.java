package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;

/**
 * Records the values bound to the parameters of a prepared statement, so that they can be reported with the
 * statement's execution when database monitoring integration is on.
 */
public class ResultSetInterceptor extends AbstractBciInterceptor {

    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();

    @Override
    public Object onMethodBegin(Object target, String className, String methodName, Object[] params, int invocationId) {
        if (params == null || params.length < 2 || !(params[0] instanceof Integer) || !DbCamConfigListener.isEnabled()) {
            return null;
        }
        TransactionMonitor tm = TransactionMonitorService.getTransactionMonitor();
        if (tm.getTransactionContext() != null || tm.getThreadContext() != null) {
            Object value = params[1] == null ? SqlStatementClassifier.NULL_MARKER : params[1];
            DebugFlags.getTracker().setBindValue(target, (Integer) params[0], value);
        }
        return null;
    }

    @Override
    public void onMethodEnd(Object state, Object target, String className, String methodName, Object[] params,
                            Throwable thrown, Object returnValue, int invocationId) {
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return false;
    }

    @Override
    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    @Override
    public String getName() {
        return "ResultSetInterceptor";
    }

    @Override
    public String getDescription() {
        return "Records the parameter values bound to a prepared JDBC statement";
    }
}
