package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.AbstractErrorInterceptor;

public class ErrorHandlerInterceptor extends AbstractErrorInterceptor {

    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();

    public String getName() {
        return getClass().getSimpleName();
    }

    public String getDescription() {
        return "Records the exception that an error handler of the application is handed";
    }

    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    @Override
    protected ErrorInfo testLog(InterceptionContext interceptionContext, String methodKey, Object object,
                                String klassName, String methodName, Object[] params, int methodId) {
        Throwable error = findThrowable(params);
        if (error == null) {
            return null;
        }
        ErrorInfo info = ErrorFactory.create(error, error.getMessage());
        if (info != null) {
            info.setErrorFlag(true);
        }
        return info;
    }

    @Override
    protected String extractLoggerName(Object o, Object[] args) {
        return null;
    }
}
