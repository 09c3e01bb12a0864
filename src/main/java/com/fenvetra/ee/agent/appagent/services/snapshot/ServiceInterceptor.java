package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;

/**
 * The hotspot learning policy: while hotspot tracking covers all transactions, each of them gets a snapshot,
 * so that the hotspots are learnt from their call graphs.
 */
public class ServiceInterceptor implements SnapshotPolicyHandler {

    public SnapshotPolicy getPolicy() {
        return SnapshotPolicy.HOTSPOT_LEARN;
    }

    public SnapshotSettings evaluateSnapshot(TransactionContext2 context, long btId) {
        if (HotspotSnapshotController.hotspotEnabled && HotspotSnapshotController.isTrackingAll()) {
            return new SnapshotSettings(true, null);
        }
        return SnapshotSettings.defaults;
    }
}
