/*
 * A JavaSpecificHook that, each time it is run, zeroes the match counter of the one
 * SnapshotMatchTracker given at construction, reaching it through the static getMatchCounter
 * accessor.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;

/**
 * Sets the tracker's match counter back to zero.
 */
class SnapshotResetTask implements JavaSpecificHook {
    private SnapshotMatchTracker target;

    SnapshotResetTask(SnapshotMatchTracker target) {
        this.target = target;
    }

    public void run() {
        SnapshotMatchTracker.getMatchCounter(target).set(0);
    }
}
