package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCode;

public class HttpClientResponseInterceptor extends AbstractBciInterceptor {

    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();
    private static final String[] STATUS_METHODS = { "getStatusCode", "statusCode", "getStatus", "getResponseCode" };
    private static final Class[] NO_TYPES = new Class[0];
    private static final Object[] NO_ARGS = new Object[0];

    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    public String getName() {
        return "HttpClientResponseInterceptor";
    }

    public String getDescription() {
        return "Records the error status of a response that an HTTP client receives";
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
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
        if (thrown != null) {
            return;
        }
        Object response = returnValue != null ? returnValue
                : paramValues != null && paramValues.length > 0 ? paramValues[0] : invokedObject;
        int status = getStatus(response);
        if (status < 400) {
            return;
        }
        TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
        TransactionContext2 context = monitor == null ? null : monitor.getTransactionContext();
        HttpErrorCode code = HttpErrorCode.fromStatusCode(status);
        if (context == null || code == null || monitor.getErrorCaptureService() == null) {
            return;
        }
        ErrorInfo error = ErrorFactory.createError(code, String.valueOf(status));
        error.setHttpStatus(status);
        monitor.getErrorCaptureService().recordError(error);
    }

    static int getStatus(Object response) {
        if (response == null) {
            return -1;
        }
        for (String name : STATUS_METHODS) {
            Object status = HttpClientRequestInterceptor.invoke(response, name, NO_TYPES, NO_ARGS);
            if (status instanceof Integer) {
                return ((Integer) status).intValue();
            }
        }
        Object statusLine = HttpClientRequestInterceptor.invoke(response, "getStatusLine", NO_TYPES, NO_ARGS);
        Object status = HttpClientRequestInterceptor.invoke(statusLine, "getStatusCode", NO_TYPES, NO_ARGS);
        return status instanceof Integer ? ((Integer) status).intValue() : -1;
    }
}
