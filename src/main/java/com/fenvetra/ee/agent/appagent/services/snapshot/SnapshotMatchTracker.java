package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.util.javaspecific.CounterState;
import com.fenvetra.ee.util.spi.Counter;

/**
 * Counts the snapshot matches of the current period; the reset task sets the count back to zero.
 */
class SnapshotMatchTracker {

    private final Counter matchCounter = new CounterState(0);

    static Counter getMatchCounter(SnapshotMatchTracker tracker) {
        return tracker.matchCounter;
    }
}
