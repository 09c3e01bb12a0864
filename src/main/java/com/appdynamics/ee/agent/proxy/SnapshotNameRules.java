package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotSettings;

final class SnapshotNameRules {

    private SnapshotNameRules() {
    }

    static boolean usesFixedName(SnapshotSettings config) {
        return config.getPolicy() == null;
    }
}
