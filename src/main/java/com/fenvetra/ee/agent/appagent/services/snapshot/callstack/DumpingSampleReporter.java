package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.io.PrintWriter;

/**
 * Writes each step of building a snapshot's call graph to a dump file, for trace logging.
 */
final class DumpingSampleReporter implements SampleReporter {

    private final PrintWriter writer;
    private final String prefix;

    DumpingSampleReporter(PrintWriter writer, String nodeName, String requestGuid) {
        this.writer = writer;
        this.prefix = nodeName + " " + requestGuid + " ";
    }

    private synchronized void write(String line) {
        writer.println(prefix + line);
        writer.flush();
    }

    public void enterPhase(String phase) {
        write("phase " + phase);
    }

    public void traceStep(String step, Object subject) {
        write(step + " " + subject);
    }

    public void traceCondition(String condition, boolean value) {
        write(condition + " " + value);
    }

    public void recordRoot(StackTraceElement root, int rootIndex) {
        write("root " + rootIndex + " " + root);
    }

    public void recordCommonPrefix(int frameIndex, int depth) {
        write("common prefix " + frameIndex + " depth " + depth);
    }

    public void recordChild(CallElement parent, CallElement child) {
        write("child " + parent + " -> " + child);
    }

    public void recordExitCall(CallElement element, SnapshotExitCall exitCall) {
        write("exit call " + element + " -> " + exitCall);
    }

    public void recordGraph(CallGraph graph, Snapshot.CpuTimeCapture cpuTimeCapture) {
        write("graph " + graph.getTotalElementCount() + " elements, cpu " + cpuTimeCapture);
    }

    public void recordError(Throwable error) {
        write("error " + error);
        error.printStackTrace(writer);
        writer.flush();
    }

    public void graphCompleted() {
        write("graph completed");
    }

    public void endRun() {
        write("end of run");
    }
}
