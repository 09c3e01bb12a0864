package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;

import java.util.Locale;

/**
 * Keeps the end-user monitoring scripts out of responses that are not HTML: the content type that the servlet
 * sets on its response turns the injection off for any other type.
 */
public class ServletEumResponseInterceptor extends AbstractBciInterceptor {

    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();

    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    public String getName() {
        return "ServletEumResponseInterceptor";
    }

    public String getDescription() {
        return "Turns the end-user monitoring injection off for responses that are not HTML";
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return false;
    }

    public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId) {
        String contentType = getContentType(paramValues);
        if (contentType == null || !EumConfigManager.getInstance().isActive()) {
            return null;
        }
        EumRequestState state = TransactionMonitor.getInstance().getEumRequestState();
        if (state.isContextInitialized() && !contentType.toLowerCase(Locale.ROOT).contains("html")) {
            state.setInjectionEnabled(false);
        }
        return null;
    }

    private static String getContentType(Object[] params) {
        if (params == null) {
            return null;
        }
        if (params.length == 1 && params[0] instanceof String) {
            return (String) params[0];
        }
        if (params.length == 2 && "content-type".equalsIgnoreCase(String.valueOf(params[0]))
                && params[1] instanceof String) {
            return (String) params[1];
        }
        return null;
    }

    public void onMethodEnd(Object state, Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrown, Object returnValue, int transformationId) {
    }
}
