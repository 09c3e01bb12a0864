package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

/**
 * Estimates how many bytes a snapshot takes in the send buffers, from the sizes of its call graph and exit calls.
 */
final class SnapshotSizeEstimator {

    static final int BASE_BYTES = 512;
    static final int CALL_ELEMENT_BYTES = 96;
    static final int EXIT_CALL_BYTES = 256;

    private SnapshotSizeEstimator() {
    }

    static int estimateSize(RequestSegmentData segment) {
        int size = BASE_BYTES;
        if (segment.getSnapshotData() != null) {
            size += estimateSize(segment.getSnapshotData().getCallGraph());
        }
        SnapshotExitCall[] exitCalls = segment.getSnapshotExitCalls();
        if (exitCalls != null) {
            size += exitCalls.length * EXIT_CALL_BYTES;
        }
        return size;
    }

    static int estimateSize(ProcessSnapshotData snapshot) {
        int size = BASE_BYTES;
        if (snapshot.getSnapshotData() != null) {
            size += estimateSize(snapshot.getSnapshotData().getCallGraph());
        }
        return size;
    }

    private static int estimateSize(CallGraph callGraph) {
        return callGraph == null ? 0 : callGraph.getTotalElementCount() * CALL_ELEMENT_BYTES;
    }
}
