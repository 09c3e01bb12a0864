package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorInfo;

import java.lang.reflect.Method;

public abstract class AbstractLoggerInterceptor extends AbstractErrorInterceptor {

    protected abstract String resolveLevel(Object o, String klassName, String m, Object[] args, int flags);

    protected abstract String extractMessage(Object o, String m, Object[] args, int flags);

    @Override
    protected ErrorInfo testLog(InterceptionContext interceptionContext, String methodKey, Object object,
                                String klassName, String methodName, Object[] params, int methodId) {
        String level = resolveLevel(object, klassName, methodName, params, methodId);
        if (level == null) {
            return null;
        }
        String message = extractMessage(object, methodName, params, methodId);
        if (message == null) {
            return null;
        }
        return ErrorInfoBuilder.fromMessage(interceptionContext, methodKey, level,
                extractLoggerName(object, params), message, findThrowable(params));
    }

    protected static String getLoggerName(Object logger) {
        if (logger == null) {
            return null;
        }
        try {
            Method method = logger.getClass().getMethod("getName");
            Object name = method.invoke(logger);
            return name != null ? name.toString() : null;
        } catch (Exception e) {
            return logger.getClass().getName();
        }
    }
}
