package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Hears of exit calls made while the monitor itself was protecting the call. Their metrics are
 * recorded by the exit call recorders; nothing more is kept for them.
 */
public class ProtectedCallRecorder {

    public void recordProtectedCall(String toComponentId, TransactionExitPointType exitPointType,
            String exitPointName, boolean capture, int timeTakenInMillis, boolean error, boolean sync) {
    }
}
