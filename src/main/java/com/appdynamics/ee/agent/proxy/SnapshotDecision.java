package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotSettings;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;

final class SnapshotDecision {

    private SnapshotDecision() {
    }

    static SnapshotSettings getManualSettings() {
        return new SnapshotSettings(true, null, SnapshotPolicy.ON_DEMAND, null, null);
    }
}
