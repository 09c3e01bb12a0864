package com.fenvetra.ee.util;

/**
 * Follows the size of a monitored object and tells how much it grew since the last update.
 */
public class SizeTracker {
    private final String name;
    private long lastSize = -1L;
    private long event;

    public SizeTracker(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public synchronized void update(long time, long size) {
        event = lastSize < 0 ? 0L : Math.max(0L, size - lastSize);
        lastSize = size;
    }

    public synchronized long getEvent() {
        return event;
    }
}
