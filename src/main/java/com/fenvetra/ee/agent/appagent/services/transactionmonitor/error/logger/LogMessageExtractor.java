package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorInfo;

public abstract class LogMessageExtractor {

    protected abstract String resolveLevel(Object o, String klassName, String m, Object[] args, int flags);

    public ErrorInfo buildErrorInfo(InterceptionContext interceptionContext, String message, String methodKey,
                                    Object object, String klassName, String methodName, Object[] params,
                                    int methodId) {
        String level = resolveLevel(object, klassName, methodName, params, methodId);
        if (level == null || message == null) {
            return null;
        }
        return ErrorInfoBuilder.fromMessage(interceptionContext, methodKey, level, null, message, null);
    }
}
