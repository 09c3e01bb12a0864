package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * Brings up the hotspot snapshot subsystem when the snapshot manager starts.
 */
final class SnapshotInitializer {

    private SnapshotInitializer() {
    }

    static void initialize() {
        HotspotSnapshotController.initSnapshotAgent();
    }
}
