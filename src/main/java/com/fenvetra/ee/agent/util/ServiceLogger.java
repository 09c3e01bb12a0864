package com.fenvetra.ee.agent.util;

import com.fenvetra.util.org.apache.log4j.Level;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ServiceLogger {
    private final Logger logger;

    public ServiceLogger(Logger logger) {
        this.logger = logger;
    }

    public String getName() {
        return logger.getName();
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public void debug(String message) {
        logger.debug(message);
    }

    public void log(Object message, Throwable t, Level level) {
        logger.log(level, message, t);
    }
}
