package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorInfo;

import java.util.logging.LogRecord;

/**
 * Captures java.util.logging records of a severe or warning level as errors.
 */
public class JavaLoggingSwitch extends AbstractLoggingSwitch {
    private static volatile boolean disabled;
    private static final LogLevelMessageExtractor levelExtractor = new LogLevelMessageExtractor();

    public static void setDisabled(boolean value) {
        disabled = value;
    }

    @Override
    protected boolean isDisabled() {
        return disabled;
    }

    @Override
    protected ErrorInfo testLog(InterceptionContext interceptionContext, String methodKey, Object object,
                                String klassName, String methodName, Object[] params, int methodId) {
        if (disabled || params == null || params.length == 0 || !(params[0] instanceof LogRecord)) {
            return null;
        }
        LogRecord record = (LogRecord) params[0];
        if (record.getThrown() != null) {
            return levelExtractor.resolveLevel(object, klassName, methodName, params, methodId) == null ? null
                    : ErrorInfoBuilder.fromThrowable(interceptionContext, methodKey, record.getThrown(),
                    record.getMessage());
        }
        return levelExtractor.buildErrorInfo(interceptionContext, record.getMessage(), methodKey, object, klassName,
                methodName, params, methodId);
    }

    @Override
    protected String extractLoggerName(Object o, Object[] args) {
        return args != null && args.length > 0 && args[0] instanceof LogRecord
                ? ((LogRecord) args[0]).getLoggerName() : null;
    }

    @Override
    public int getInterceptorId() {
        return Id.CustomLoggerInterceptor.ordinal();
    }
}
