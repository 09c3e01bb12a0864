package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Runs once when the snapshot manager starts: loads the hotspot methods that earlier runs wrote to the
 * snapshot directory into the manager's method registrar.
 */
class InitialSnapshotTask implements Runnable {

    private static final Logger logger = Logger.getLogger(InitialSnapshotTask.class);

    private final SnapshotManager2 manager;

    InitialSnapshotTask(SnapshotManager2 manager, AccessMarker marker) {
        this.manager = manager;
    }

    public void run() {
        try {
            boolean loaded = new SnapshotConfigLoader().load(manager);
            if (!loaded && logger.isDebugEnabled()) {
                logger.debug(manager.getSnapshotDirectory());
            }
        } catch (RuntimeException e) {
            logger.error(e.toString(), e);
        }
    }
}
