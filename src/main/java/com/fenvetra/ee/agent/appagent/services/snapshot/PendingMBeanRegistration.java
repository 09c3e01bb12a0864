package com.fenvetra.ee.agent.appagent.services.snapshot;

import java.util.HashSet;
import java.util.Set;

/**
 * Runs a while after the registrar flushed: hands the business transaction ids whose snapshots were requested
 * on to the snapshot manager, once the instrumentation of their hotspot methods is in place.
 */
class PendingMBeanRegistration implements Runnable {

    private final SnapshotMethodRegistrar registrar;
    private final Set<Long> snapshotIds;

    PendingMBeanRegistration(SnapshotMethodRegistrar registrar, Set<Long> snapshotIds) {
        this.registrar = registrar;
        this.snapshotIds = snapshotIds;
    }

    public void run() {
        SnapshotManager2 manager = SnapshotMethodRegistrar.getSnapshotContext(registrar);
        Set<Long> ids = new HashSet<Long>(manager.getSnapshotIds());
        ids.addAll(snapshotIds);
        manager.setSnapshotIds(ids);
        if (SnapshotMethodRegistrar.getLogger().isDebugEnabled()) {
            SnapshotMethodRegistrar.getLogger().debug(ids.toString());
        }
    }
}
