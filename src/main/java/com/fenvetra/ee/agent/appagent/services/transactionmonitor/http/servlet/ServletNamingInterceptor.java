package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ReflectiveRequestAccessor;

public class ServletNamingInterceptor extends AbstractBciInterceptor {

    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();

    public String getName() {
        return "ServletNamingInterceptor";
    }

    public String getDescription() {
        return "Gives the running request the name of the servlet that serves it";
    }

    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return false;
    }

    public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId) {
        if (invokedObject == null) {
            return null;
        }
        TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
        ThreadContext threadContext = monitor == null ? null : monitor.getInterceptionContext().getThreadContext();
        HttpRequestInfo requestInfo = threadContext == null ? null : threadContext.getRequestInfo();
        if (requestInfo != null) {
            requestInfo.setServletName(ReflectiveRequestAccessor.getInstance().getDisplayName(invokedObject));
        }
        return null;
    }

    public void onMethodEnd(Object state, Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrown, Object returnValue, int transformationId) {
    }
}
