package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

/**
 * Runs when the application reads its HTTP request through one of the request getters that
 * {@link HttpRequestInstrumentation} instruments: a parameter map that the application obtained is copied into the
 * thread context, where the request data collector finds it when no request info is at hand.
 */
public class FastInterceptorCallback extends AbstractBciInterceptor {
    private static final Logger logger = Logger.getLogger(FastInterceptorCallback.class);
    private static final int interceptorId = FastInterceptorClassRegistry.nextInterceptorId();

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    @Override
    public void onMethodEnd2(Object state, Object invokedObject, String className, String methodName,
                             Object[] paramValues, Throwable thrown, Object returnValue, int transformationId) {
        if (thrown != null || !(returnValue instanceof Map)) {
            return;
        }
        TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
        ThreadContext threadContext = monitor != null ? monitor.getCurrentThreadContext() : null;
        Map<String, String[]> parameters = threadContext != null ? threadContext.getParameterMap() : null;
        if (parameters == null) {
            return;
        }
        try {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) returnValue).entrySet()) {
                if (entry.getKey() instanceof String && entry.getValue() instanceof String[]) {
                    parameters.put((String) entry.getKey(), (String[]) entry.getValue());
                }
            }
        } catch (UnsupportedOperationException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Request parameters of " + className + "." + methodName + " not kept", e);
            }
        }
    }

    @Override
    public String getName() {
        return "FastInterceptorCallback";
    }

    @Override
    public String getDescription() {
        return "Keeps the request parameters that the application reads";
    }
}
