package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;

public class ServletSessionInterceptor extends AbstractBciInterceptor {

    private static final Logger logger = Logger.getLogger(ServletSessionInterceptor.class.getName());
    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();

    public String getName() {
        return getClass().getSimpleName();
    }

    public String getDescription() {
        return "Gives the running transaction the id of the HTTP session that its request uses";
    }

    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId) {
        return null;
    }

    public void onMethodEnd(Object state, Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrown, Object returnValue, int transformationId) {
        if (thrown != null || returnValue == null) {
            return;
        }
        TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
        TransactionContext2 context = monitor == null ? null : monitor.getTransactionContext();
        if (context == null || context.hasSessionKey()) {
            return;
        }
        String sessionId = getSessionId(returnValue);
        if (sessionId != null) {
            context.setSessionKey(sessionId);
        }
    }

    static String getSessionId(Object session) {
        try {
            Method method = session.getClass().getMethod("getId");
            Object id = method.invoke(session);
            return id == null ? null : id.toString();
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Could not read the id of session " + session.getClass().getName(), e);
            }
            return null;
        }
    }
}
