package com.fenvetra.ee.agent.util;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Logs to a log4j logger and copies every message into an agent log file.
 */
public class FileAgentLogger extends LoggerAdapter {
    private final AgentLogFile file;

    public FileAgentLogger(Logger logger, AgentLogFile file) {
        super(logger);
        this.file = file;
    }

    private static String withCause(String message, Throwable t) {
        return t == null ? message : message + " " + t;
    }

    public void debug(String message) {
        super.debug(message);
        file.debug(message);
    }

    public void debug(String message, Throwable t) {
        super.debug(message, t);
        file.debug(withCause(message, t));
    }

    public void info(String message) {
        super.info(message);
        file.info(message);
    }

    public void info(String message, Throwable t) {
        super.info(message, t);
        file.info(withCause(message, t));
    }

    public void warn(String message) {
        super.warn(message);
        file.warn(message);
    }

    public void warn(String message, Throwable t) {
        super.warn(message, t);
        file.warn(withCause(message, t));
    }

    public void error(String message) {
        super.error(message);
        file.error(message);
    }

    public void error(String message, Throwable t) {
        super.error(message, t);
        file.error(withCause(message, t));
    }
}
