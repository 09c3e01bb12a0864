package com.fenvetra.ee.agent.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the snapshots being taken at the moment.
 */
public final class SnapshotActivity {
    private static final AtomicInteger ACTIVE = new AtomicInteger();

    private SnapshotActivity() {
    }

    public static void begin() {
        ACTIVE.incrementAndGet();
    }

    public static void end() {
        if (ACTIVE.decrementAndGet() < 0) {
            ACTIVE.set(0);
        }
    }
}
