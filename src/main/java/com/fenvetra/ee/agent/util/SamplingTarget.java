package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSample;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

/**
 * Something whose call stack is sampled. A target that takes no exit-call samples keeps the defaults.
 */
public interface SamplingTarget {
    default void flushSnapshot() {
    }

    default boolean onExitCall(SnapshotExitCall exitCall) {
        return false;
    }

    default boolean onExitCallWithContext(SnapshotExitCall exitCall, ExitCallContext context) {
        return false;
    }

    default boolean onExitCallSnapshot(SnapshotExitCall exitCall, CallStackSample snapshot) {
        return false;
    }

    default boolean captureExitCallSnapshot(SnapshotExitCall exitCall) {
        return false;
    }

    default boolean sampleAfter(long delayMillis) {
        return false;
    }

    default void recordParameter(String name, String value) {
    }

    default void disable() {
    }

    default void endSession() {
    }

    default boolean isAvailable() {
        return false;
    }
}
