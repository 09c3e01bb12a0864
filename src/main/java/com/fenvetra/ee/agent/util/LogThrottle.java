package com.fenvetra.ee.agent.util;

/**
 * Lets at most a number of lines through per time window while enabled.
 */
public class LogThrottle {
    private final int maxLines;
    private final long windowMillis;
    private final Object owner;
    private volatile boolean enabled;
    private long windowStart;
    private int count;

    public LogThrottle(int maxLines, long windowMillis, Object owner) {
        this.maxLines = maxLines;
        this.windowMillis = windowMillis;
        this.owner = owner;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized boolean allow() {
        if (!enabled) {
            return true;
        }
        long now = System.currentTimeMillis();
        if (now - windowStart >= windowMillis) {
            windowStart = now;
            count = 0;
        }
        return ++count <= maxLines;
    }
}
