package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

/**
 * Handler of a turbo custom exit point: besides its definition it keeps the
 * exit call in progress and the snapshot exit call made for it.
 */
public class ExitCallState extends ExitPointEntry {
    private volatile ExitCallContext exitCallContext;
    private volatile SnapshotExitCall snapshotExitCall;

    public ExitCallState(long definitionId, String identTitle) {
        super(definitionId, identTitle);
    }

    public ExitCallContext getExitCallContext() {
        return exitCallContext;
    }

    public void setExitCallContext(ExitCallContext exitCallContext) {
        this.exitCallContext = exitCallContext;
    }

    public SnapshotExitCall getSnapshotExitCall() {
        return snapshotExitCall;
    }

    public void setSnapshotExitCall(SnapshotExitCall snapshotExitCall) {
        this.snapshotExitCall = snapshotExitCall;
    }
}
