package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;

/**
 * Forgets what was recorded for a statement (its SQL, bind values and batch) once the statement is done with.
 */
public class CloseStatementInterceptor extends AbstractBciInterceptor {

    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();

    @Override
    public Object onMethodBegin(Object target, String className, String methodName, Object[] params, int invocationId) {
        return null;
    }

    @Override
    public void onMethodEnd(Object state, Object target, String className, String methodName, Object[] params,
                            Throwable thrown, Object returnValue, int invocationId) {
        if (target == null) {
            return;
        }
        JdbcTracker tracker = DebugFlags.getTracker();
        tracker.removeBindValues(target);
        tracker.remove(target, DebugFlags.isActive());
        DebugFlags.clearBatch(target);
    }

    @Override
    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    @Override
    public String getName() {
        return "CloseStatementInterceptor";
    }

    @Override
    public String getDescription() {
        return "Clears the recorded SQL and bind values of a closed JDBC statement";
    }
}
