package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorInfo;

/**
 * Captures the throwable handed to a logger call, unless the logging framework is switched off in the error
 * configuration.
 */
public abstract class AbstractLoggingSwitch extends AbstractErrorInterceptor {

    protected abstract boolean isDisabled();

    @Override
    protected ErrorInfo testLog(InterceptionContext interceptionContext, String methodKey, Object object,
                                String klassName, String methodName, Object[] params, int methodId) {
        if (isDisabled()) {
            return null;
        }
        Throwable error = findThrowable(params);
        if (error == null) {
            return null;
        }
        String message = null;
        if (params != null && params.length > 0 && params[0] != null && !(params[0] instanceof Throwable)) {
            message = String.valueOf(params[0]);
        }
        return ErrorInfoBuilder.fromThrowable(interceptionContext, methodKey, error, message);
    }

    @Override
    protected String extractLoggerName(Object o, Object[] args) {
        return AbstractLoggerInterceptor.getLoggerName(o);
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public String getDescription() {
        return getClass().getName();
    }
}
