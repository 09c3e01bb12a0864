package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * A transaction or thread context whose call arguments may be kept for a snapshot; they are
 * cleaned when the entry ends.
 */
public interface TrackedContext {
    default Object[] getSnapshotParams() {
        return null;
    }
}
