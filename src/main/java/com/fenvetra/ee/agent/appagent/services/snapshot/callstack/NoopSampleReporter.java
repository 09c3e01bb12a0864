package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

/**
 * The reporter that samplers use when nothing is to be reported.
 */
final class NoopSampleReporter implements SampleReporter {

    static final NoopSampleReporter INSTANCE = new NoopSampleReporter();

    private NoopSampleReporter() {
    }

    public void enterPhase(String phase) {
    }

    public void traceStep(String step, Object subject) {
    }

    public void traceCondition(String condition, boolean value) {
    }

    public void recordRoot(StackTraceElement root, int rootIndex) {
    }

    public void recordCommonPrefix(int frameIndex, int depth) {
    }

    public void recordChild(CallElement parent, CallElement child) {
    }

    public void recordExitCall(CallElement element, SnapshotExitCall exitCall) {
    }

    public void recordGraph(CallGraph graph, Snapshot.CpuTimeCapture cpuTimeCapture) {
    }

    public void recordError(Throwable error) {
    }

    public void graphCompleted() {
    }

    public void endRun() {
    }
}
