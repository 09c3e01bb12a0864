package com.fenvetra.ee.agent.util;

import com.fenvetra.util.org.apache.log4j.Logger;

public class DiagnosticLogger {
    private final Logger logger;

    public DiagnosticLogger(Logger logger) {
        this.logger = logger;
    }

    public void log(String message) {
        logger.info(message);
    }

    public void logError(Throwable t) {
        logger.error(String.valueOf(t.getMessage()), t);
    }
}
