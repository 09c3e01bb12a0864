package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import java.lang.reflect.Method;

final class LoggerNameExtractor {

    private LoggerNameExtractor() {
    }

    static String extractCommonsLoggerName(Object commonsLog) {
        if (commonsLog == null) {
            return null;
        }
        try {
            Method getLogger = commonsLog.getClass().getMethod("getLogger");
            Object logger = getLogger.invoke(commonsLog);
            if (logger != null) {
                return AbstractLoggerInterceptor.getLoggerName(logger);
            }
        } catch (Exception e) {
            // not a log4j backed commons logger: fall back to its own name
        }
        return AbstractLoggerInterceptor.getLoggerName(commonsLog);
    }
}
