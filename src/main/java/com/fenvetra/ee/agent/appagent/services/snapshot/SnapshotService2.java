package com.fenvetra.ee.agent.appagent.services.snapshot;

import java.util.Set;

/**
 * The hotspot snapshot manager as the snapshot service drives it.
 */
public interface SnapshotService2 {

    void start();

    void stop();

    Set<Long> getSnapshotIds();

    void setSnapshotIds(Set<Long> snapshotIds);
}
