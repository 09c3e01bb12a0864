package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;

import java.util.Map;

/**
 * Runs periodically and lets go of the exit calls that custom exit point states still hold once
 * those calls are closed or abandoned.
 */
public class CleanupTask implements Runnable {
    private final Map<?, ?> states;

    public CleanupTask(Map<?, ?> states) {
        this.states = states;
    }

    public void run() {
        Map<?, ?> target = states != null ? states : CustomExitPointManager.getTurboExitStates();
        for (Object value : target.values()) {
            if (value instanceof ExitCallState) {
                ExitCallState state = (ExitCallState) value;
                ExitCallContext exitCall = state.getExitCallContext();
                if (exitCall != null && (exitCall.isClosed() || exitCall.isAbandoned())) {
                    state.setExitCallContext(null);
                    state.setSnapshotExitCall(null);
                }
            }
        }
    }
}
