package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;

/**
 * Reports an error thrown by a tracked JDBC object against the exit call that it belongs to.
 */
public class MetadataErrorInterceptor extends AbstractBciInterceptor {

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
        }
    }

    @Override
    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    @Override
    public String getName() {
        return "MetadataErrorInterceptor";
    }

    @Override
    public String getDescription() {
        return "Reports errors thrown by tracked JDBC objects";
    }
}
