package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

/**
 * The exit calls that the proxy collects from another language's agent for one snapshot, handed to the
 * snapshot candidate as its exit call data.
 */
public class AgentFlags extends ExitCallData {

    public void addExitCall(SnapshotExitCall exitCall) {
        add(exitCall);
    }
}
