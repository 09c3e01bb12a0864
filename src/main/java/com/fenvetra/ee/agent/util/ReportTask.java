package com.fenvetra.ee.agent.util;

/**
 * Destination of agent report lines.
 */
public interface ReportTask {
    void info(String msg);

    void warn(String msg);

    void error(String msg);

    void debug(String msg);

    void log(String msg);
}
