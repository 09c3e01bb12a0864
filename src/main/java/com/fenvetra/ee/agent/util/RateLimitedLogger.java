package com.fenvetra.ee.agent.util;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Passes at most a number of messages per minute to a logger and drops the rest.
 */
public class RateLimitedLogger {
    static final long WINDOW_MILLIS = 60 * 1000L;

    private final Logger logger;
    private final int maxPerMinute;
    private long windowStart;
    private int count;

    public RateLimitedLogger(Logger logger, int maxPerMinute) {
        this.logger = logger;
        this.maxPerMinute = maxPerMinute;
    }

    synchronized boolean allow() {
        long now = System.currentTimeMillis();
        if (now - windowStart >= WINDOW_MILLIS) {
            windowStart = now;
            count = 0;
        }
        return ++count <= maxPerMinute;
    }

    public void error(String message, Throwable t) {
        if (allow()) {
            logger.error(message, t);
        }
    }

    public void error(String message) {
        if (allow()) {
            logger.error(message);
        }
    }

    public void warn(String message) {
        if (allow()) {
            logger.warn(message);
        }
    }

    public void warn(String message, Throwable t) {
        if (allow()) {
            logger.warn(message, t);
        }
    }
}
