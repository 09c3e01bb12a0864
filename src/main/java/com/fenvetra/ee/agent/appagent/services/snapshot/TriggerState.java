package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;

/**
 * The state of the trigger that made a snapshot policy collect.
 */
public interface TriggerState {

    SnapshotPolicy getPolicy();

    String getDescription();
}
