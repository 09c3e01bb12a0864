package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorXmlStore;

/**
 * Interceptor of the staged JDBC discovery: reports the class of every object it sees to its callback,
 * which has the class instrumented and remembered in the transaction monitor store.
 */
public abstract class JdbcInterceptorBase extends AFastMethodInterceptor {
    public static volatile boolean debugFlag;

    private static volatile TransactionMonitorXmlStore xmlStore;

    private volatile StatementCallback callback;

    public void setCallback(StatementCallback callback) {
        this.callback = callback;
        xmlStore = callback.getXmlStore();
    }

    public static TransactionMonitorXmlStore getXmlStore() {
        return xmlStore;
    }

    @Override
    public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues,
                                int transformationId) {
        StatementCallback current = this.callback;
        if (current != null && invokedObject != null) {
            current.onClassUsed(invokedObject.getClass().getName());
        }
        return null;
    }

    @Override
    public void onMethodEnd(Object state, Object invokedObject, String className, String methodName,
                            Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
    }
}
