package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * Tells the call stack samplers whether snapshots may be taken at all right now.
 */
public interface SnapshotSchedule {

    boolean isClosed();
}
