package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;

/**
 * Follows the iteration of a result set: each row read counts towards the exit call that produced it, and the
 * iteration is finished when no more rows come back.
 */
public class ConnectionOpenInterceptor extends AbstractBciInterceptor {

    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();

    @Override
    public Object onMethodBegin(Object target, String className, String methodName, Object[] params, int invocationId) {
        return null;
    }

    @Override
    public void onMethodEnd(Object state, Object target, String className, String methodName, Object[] params,
                            Throwable thrown, Object returnValue, int invocationId) {
        if (thrown != null) {
            JdbcExitCallTracker.reportError(target, methodName, className, thrown);
        } else if (Boolean.FALSE.equals(returnValue)) {
            JdbcExitCallTracker.finishCall(target, methodName, className);
        } else {
            JdbcExitCallTracker.endCall(target);
        }
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    @Override
    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    @Override
    public String getName() {
        return "ConnectionOpenInterceptor";
    }

    @Override
    public String getDescription() {
        return "Counts the rows read from a JDBC result set";
    }
}
