package com.fenvetra.ee.agent.util;

import java.io.IOException;

/**
 * A rotating agent log file whose output can be throttled.
 */
public class AgentLogFile extends RotatingLogWriter {
    private volatile LogThrottle throttle;

    public AgentLogFile(String directory, String fileName) {
        super(directory, fileName);
    }

    public void setRotateSize(long bytes) {
        setMaxFileSize(bytes);
    }

    public void setMaxSize(long bytes) {
        setInitialMaxSize(bytes);
    }

    public void init() throws IOException {
        openLogFiles();
    }

    public void logError(String message) {
        error(message);
    }

    public void setThrottle(LogThrottle throttle) {
        this.throttle = throttle;
    }

    public void writeLine(String line, boolean append) {
        LogThrottle t = throttle;
        if (t == null || t.allow()) {
            super.writeLine(line, append);
        }
    }
}
