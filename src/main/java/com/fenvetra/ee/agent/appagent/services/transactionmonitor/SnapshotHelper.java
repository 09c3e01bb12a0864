package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;

/**
 * The snapshot service as an entry point monitor holds it once it is started.
 */
public class SnapshotHelper {
    private final SnapshotContext snapshotContext;

    public SnapshotHelper(SnapshotContext snapshotContext) {
        this.snapshotContext = snapshotContext;
    }
}
