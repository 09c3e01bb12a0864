package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

/**
 * Follows the steps of building a call graph from call stack samples.
 */
public interface CallGraphDiagnostics {

    void enterPhase(String phase);

    void traceStep(String step, Object subject);

    void traceCondition(String condition, boolean value);

    void recordRoot(StackTraceElement root, int rootIndex);

    void recordCommonPrefix(int frameIndex, int depth);

    void recordChild(CallElement parent, CallElement child);

    void recordExitCall(CallElement element, SnapshotExitCall exitCall);

    void recordGraph(CallGraph graph, Snapshot.CpuTimeCapture cpuTimeCapture);

    void recordError(Throwable error);

    void graphCompleted();

    void endRun();
}
