package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.util.TimeUtil;

/**
 * The clock that snapshots and hotspot tracking take their times from.
 */
public final class SnapshotClock {

    private SnapshotClock() {
    }

    public static long currentTime() {
        return TimeUtil.currentTime();
    }
}
