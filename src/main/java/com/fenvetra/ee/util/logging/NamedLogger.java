package com.fenvetra.ee.util.logging;

import com.fenvetra.util.org.apache.log4j.Level;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NamedLogger implements AgentLogger {
    private final String name;
    private final PrintStream stream;
    private final Logger logger;

    public NamedLogger(String name) {
        this(name, null);
    }

    public NamedLogger(String name, PrintStream stream) {
        this.name = name;
        this.stream = stream;
        this.logger = stream == null ? Logger.getLogger(name) : null;
    }

    private boolean enabled(Level level) {
        return stream != null || logger.isEnabledFor(level);
    }

    private void log(Level level, String message, Throwable t) {
        if (stream == null) {
            logger.log(level, message, t);
            return;
        }
        synchronized (stream) {
            stream.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date()) + " " + level + " "
                    + Thread.currentThread().getName() + " " + name + " - " + message);
            if (t != null) {
                t.printStackTrace(stream);
            }
        }
    }

    public boolean isTraceEnabled() {
        return enabled(Level.TRACE);
    }

    public boolean isDebugEnabled() {
        return enabled(Level.DEBUG);
    }

    public void trace(String message) {
        log(Level.TRACE, message, null);
    }

    public void debug(String message) {
        log(Level.DEBUG, message, null);
    }

    public void debug(String message, Throwable t) {
        log(Level.DEBUG, message, t);
    }

    public void info(String message) {
        log(Level.INFO, message, null);
    }

    public void info(String message, Throwable t) {
        log(Level.INFO, message, t);
    }

    public void warn(String message) {
        log(Level.WARN, message, null);
    }

    public void warn(String message, Throwable t) {
        log(Level.WARN, message, t);
    }

    public void error(String message) {
        log(Level.ERROR, message, null);
    }

    public void error(String message, Throwable t) {
        log(Level.ERROR, message, t);
    }
}
