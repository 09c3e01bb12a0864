package com.fenvetra.ee.util.logging;

public interface AgentLogger {
    boolean isTraceEnabled();

    boolean isDebugEnabled();

    void trace(String message);

    void debug(String message);

    void debug(String message, Throwable t);

    void info(String message);

    void warn(String message);

    void warn(String message, Throwable t);

    void error(String message);

    void error(String message, Throwable t);

    default void logThrowable(Throwable t) {
        error(String.valueOf(t), t);
    }
}
