package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorFactory;

final class ErrorInfoBuilder {

    private ErrorInfoBuilder() {
    }

    static ErrorInfo fromThrowable(InterceptionContext interceptionContext, String methodKey, Throwable error,
                                   String message) {
        return ErrorFactory.create(error, message);
    }

    static ErrorInfo fromMessage(InterceptionContext interceptionContext, String methodKey, String level,
                                 String loggerName, String message, Throwable error) {
        if (error != null) {
            return fromThrowable(interceptionContext, methodKey, error, message);
        }
        String errorName = loggerName != null ? level + " : " + loggerName : level;
        return new ErrorEntry(errorName, message, new String[] { methodKey }, 1);
    }
}
