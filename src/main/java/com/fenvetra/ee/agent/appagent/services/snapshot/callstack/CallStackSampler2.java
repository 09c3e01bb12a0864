/*
 * Builds a call graph for one thread from a queue of periodic stack samples, each a list of frames
 * ordered from the outermost call at index 0. run drains the queue: the first sample opens a root
 * element at the frame matching the root descriptor plus a chain of child elements below it, and
 * each later sample is compared with the previous one. The shared frame prefix stays open, frames
 * that disappeared are closed with their elapsed time and block, wait and CPU deltas, and new
 * frames are added as children. The fields rootIndex, frameIndex and depth carry the comparison
 * position between mergeSample, closeFrames and appendLeafFrames, which must run in that order.
 * When sampling ends or the exit-call context is gone, the open elements are closed against the
 * last sample and the graph is passed to the sink.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.CallDetailUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallContext;
import com.fenvetra.ee.agent.util.ServiceRegistry;
import com.fenvetra.ee.agent.util.SamplingTarget;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElementPool;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ContentionInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCallPool;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.BlockingQueue;

/**
 * One instance holds the state for one graph at a time; reset discards it and starts over from a
 * given sample.
 */
public class CallStackSampler2 implements JavaSpecificHook, SamplingTarget {
    private static final Logger LOG;
    /**
     * Log and diagnostic text looked up by index; filled once in the static initializer.
     */
    private static final String[] messageTable;
    /**
     * Samples arrive here from elsewhere; run polls them in order and expects timestamps not to
     * decrease.
     */
    private final BlockingQueue<CallStackSample> sampleQueue;
    /**
     * Supplies the root frame's class and method names and the root node type.
     */
    private final RootNodeDescriptor stackSource;
    /**
     * Resolves frames, decides which frames get elements and receives finished graphs; detach sets
     * it to null so later runs do nothing.
     */
    private CallStackSampler sink;
    private final Snapshot.CpuTimeCapture cpuTimeCapture;
    /**
     * Receives trace and progress events for each step; endRun is called once at the end of every
     * run.
     */
    private final CallGraphDiagnostics reporter;
    private CallGraph callGraph;
    /**
     * Index in each sample's frame list of the frame used as the graph root; frames after it lie
     * below the root.
     */
    private int rootIndex;
    /**
     * Frame index where the last comparison stopped: the first frame that differs from the
     * previous sample, or the end of the shorter list.
     */
    private int frameIndex;
    /**
     * Count of elements on the open path through the shared prefix, root counted as 1;
     * nodeAtDepth(depth) is the first element to close and nodeAtDepth(depth - 1) the parent for
     * new ones.
     */
    private int depth;
    private CallStackSample previousSample = null;
    /**
     * Sample waiting to become the root of a new graph; set by the constructor and by reset,
     * cleared by startGraph.
     */
    private CallStackSample pendingSample;
    private boolean firstSample = true;
    /**
     * Deepest element of the last blocked sample, whose lock wait is closed when the next sample
     * is processed.
     */
    private CallElement lastLockElement;
    /**
     * Volatile so that a markFinished call from another thread is seen by run.
     */
    private volatile boolean finished = false;
    /**
     * Read once; later logging level changes do not affect the checks that use this field.
     */
    private final boolean debugEnabled;
    /**
     * Weak, so the context can be collected; a cleared reference counts as the end of sampling in
     * shouldSkip.
     */
    private final WeakReference<? extends ExitCallContext> agentRef;

    public CallStackSampler2(BlockingQueue<CallStackSample> sampleQueue, CallStackSample initial, RootNodeDescriptor stackSource, Snapshot.CpuTimeCapture cpuTimeCapture, CallStackSampler sink, CallGraphDiagnostics reporter, WeakReference<? extends ExitCallContext> agentRef) {
        this.debugEnabled = LOG.isDebugEnabled();
        if (this.debugEnabled) {
            LOG.debug(String.format(messageTable[23], this, sink));
        }
        this.sampleQueue = sampleQueue;
        this.pendingSample = initial;
        this.stackSource = stackSource;
        this.sink = sink;
        this.cpuTimeCapture = cpuTimeCapture;
        this.reporter = reporter;
        this.agentRef = agentRef;
        // Done last so every field is assigned before the instance is handed to the registry.
        ServiceRegistry.getInstance().register(this);
    }

    /**
     * One pass over the queued samples; it returns early while there is nothing to do, and cancels
     * the sink's task once the graph has been emitted or cannot be continued.
     */
    public void run() {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format(messageTable[28], this.toString()));
        }
        // Copied to a local so a detach during this pass cannot set it to null under the remaining
        // calls.
        final CallStackSampler sink = this.sink;
        if (sink == null || sink.isClosed()) {
            return;
        }
        try {
            // A pending sample means no graph is open yet.
            if (this.pendingSample != null) {
                // Nothing queued and sampling over: no graph can be built, so the task is
                // cancelled without emitting anything.
                if (this.sampleQueue.isEmpty() && this.shouldSkip()) {
                    LOG.warn(String.format(messageTable[31], this));
                    sink.cancelTask();
                    return;
                }
                // The graph is not started until at least one further sample is queued; the
                // pending sample is kept for the next run.
                if (CollectionUtil.sizeOf(this.sampleQueue) == 0) {
                    if (this.debugEnabled) {
                        LOG.debug(String.format(messageTable[32], this));
                    }
                    return;
                }
                this.startGraph(sink);
            }
            // True only when an out-of-order timestamp caused a reset; the next run restarts from
            // that sample.
            if (this.processSamples(sink)) {
                if (this.debugEnabled) {
                    LOG.debug(String.format(messageTable[33], this));
                }
                return;
            }
            // Once the graph holds more elements than SnapshotService3.maxCallGraphElements, it is
            // handed to reportGraph.
            if (this.exceedsLimit() || this.isTruncated()) {
                if (this.debugEnabled) {
                    LOG.debug(String.format(messageTable[27], this));
                }
                sink.reportGraph(this.callGraph);
            }
            // Only after the queue is drained, so no queued sample is lost, does the end of
            // sampling close and emit the graph.
            if (this.sampleQueue.isEmpty() && this.shouldSkip()) {
                if (this.debugEnabled) {
                    LOG.debug(String.format(messageTable[30], this));
                }
                // The graph is closed and passed on before the task is cancelled.
                this.emitGraph(sink);
                sink.cancelTask();
            }
        } catch (Throwable t) {
            // On any failure the graph so far is reported and the queue is cleared, so the same
            // samples are not processed again on the next run.
            LOG.warn(String.format(messageTable[29], this, this.sampleQueue.size()), t);
            this.reporter.recordError(t);
            sink.reportGraph(this.callGraph);
            this.sampleQueue.clear();
        } finally {
            // Runs on every path, including the early returns.
            this.reporter.endRun();
        }
    }

    /**
     * True when sampling is over: markFinished was called, the context has been collected, or it
     * reports itself inactive.
     */
    private boolean shouldSkip() {
        if (this.finished) {
            return true;
        }
        final ExitCallContext exitCallContext = this.agentRef.get();
        if (exitCallContext == null) {
            LOG.warn(String.format(messageTable[46], this));
            return true;
        }
        if (!exitCallContext.isActive()) {
            LOG.warn(String.format(messageTable[45], this, exitCallContext));
            return true;
        }
        return false;
    }

    /**
     * Opens a new graph from pendingSample: the root element first, then one child chain for the
     * recorded frames below the root, with depth 1 and frameIndex just past the root so
     * appendLeafFrames hangs them under the root.
     */
    private void startGraph(final CallStackSampler sink) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format(messageTable[16], this.toString()));
        }
        this.reporter.traceStep(messageTable[18], this.pendingSample);
        (this.callGraph = new CallGraph()).setCpuTimeEnabled(this.cpuTimeCapture != Snapshot.CpuTimeCapture.NONE);
        this.callGraph.setExtendedCpuTimeEnabled(this.cpuTimeCapture == Snapshot.CpuTimeCapture.BLOCK_WAIT_CPU);
        this.buildRoot(this.pendingSample, sink);
        this.depth = 1;
        this.frameIndex = this.rootIndex + 1;
        this.appendLeafFrames(this.pendingSample, sink);
        this.reporter.recordGraph(this.callGraph, this.cpuTimeCapture);
        // The pending sample becomes the baseline for the next comparison.
        this.previousSample = this.pendingSample;
        this.pendingSample = null;
        if (this.debugEnabled) {
            LOG.debug(String.format(messageTable[17], this));
        }
    }

    /**
     * Chooses the root frame and creates the root element carrying the sample's timestamp and its
     * block, wait and CPU values.
     */
    private void buildRoot(final CallStackSample sample, final CallStackSampler callStackSampler) {
        final boolean shuttingDown = AbstractCallStackSampler.shuttingDown;
        this.reporter.enterPhase(messageTable[40]);
        boolean found = false;
        int rootCandidate = 0;
        findRoot:
        {
            // For a ROOT type descriptor the outermost frame, index 0, is the root without a
            // search.
            if (this.rootType() == RootNodeType.ROOT) {
                found = true;
                if (!shuttingDown) {
                    break findRoot;
                }
            }
            // Otherwise the first frame whose class and method match the descriptor is taken,
            // searching from the outermost frame inward.
            int index = 0;
            while (index < sample.getFrames().size()) {
                if (this.isRootFrame((StackTraceElement) sample.getFrames().get(index))) {
                    found = true;
                    rootCandidate = index;
                    if (!shuttingDown) {
                        break;
                    }
                }
                ++index;
                if (shuttingDown) {
                    break;
                }
            }
        }
        if (found) {
            // An INTERCEPTOR descriptor matches the frame one position below the root, so the root
            // is the frame before it: a match at index 3 gives root index 2.
            this.rootIndex = this.adjustRootIndex(rootCandidate);
            final StackTraceElement element = (StackTraceElement) sample.getFrames().get(this.rootIndex);
            final ResolvedCall resolveCall = callStackSampler.resolveCall(element);
            this.callGraph.setRoot(this.newElement(element, resolveCall));
            this.callGraph.getRoot().setStartTimeInMilliSecs(sample.getTimestamp());
            this.callGraph.getRoot().setBlockTime(sample.getBlockTime());
            this.callGraph.getRoot().setWaitTime(sample.getWaitTime());
            this.callGraph.getRoot().setCpuTime(sample.getCpuTime());
            this.reporter.recordRoot(element, this.rootIndex);
            if (!shuttingDown) {
                return;
            }
        }
        // No matching frame means the sample cannot be placed under a root; the exception ends the
        // pass and run's catch clause reports the graph and clears the queue.
        throw new IllegalStateException(this.stackSource + messageTable[41] + sample.getFrames());
    }

    private int adjustRootIndex(final int index) {
        if (this.rootType() == RootNodeType.INTERCEPTOR) {
            return index - 1;
        }
        return index;
    }

    /**
     * Drains the queue, folding each sample into the graph against the previous one; returns true
     * only after a reset.
     */
    private boolean processSamples(final CallStackSampler callStackSampler) {
        final boolean shuttingDown = AbstractCallStackSampler.shuttingDown;
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format(messageTable[42], this.toString()));
        }
        // Ends when poll finds the queue empty, even before finished is set; later samples are
        // handled by a later run.
        while (!this.sampleQueue.isEmpty() || !this.finished) {
            final CallStackSample sample = this.sampleQueue.poll();
            if (sample == null && !shuttingDown) {
                break;
            }
            // A timestamp earlier than the previous one cannot be merged, so the graph is
            // discarded and rebuilt from this sample.
            if (this.previousSample != null && this.previousSample.getTimestamp() > sample.getTimestamp()) {
                if (this.debugEnabled) {
                    LOG.debug(String.format(messageTable[44], this, sample.getTimestamp(), this.previousSample.getTimestamp()));
                }
                this.reset(sample);
                return true;
            }
            this.reporter.traceStep(messageTable[43], sample);
            // The previous sample was blocked on a lock, so its open wait ends at this sample's
            // time.
            if (this.previousSample.getLockName() != null && this.lastLockElement != null) {
                this.closeContention(this.lastLockElement, sample.getTimestamp());
                this.lastLockElement = null;
            }
            // Order matters: mergeSample sets frameIndex and depth, closeFrames uses them to close
            // what vanished, and appendLeafFrames uses them to add what is new.
            this.mergeSample(this.previousSample, sample, callStackSampler);
            this.closeFrames(this.previousSample, sample, callStackSampler);
            this.reporter.recordGraph(this.callGraph, this.cpuTimeCapture);
            this.appendLeafFrames(sample, callStackSampler);
            this.reporter.recordGraph(this.callGraph, this.cpuTimeCapture);
            this.previousSample = sample;
            if (this.firstSample) {
                this.firstSample = false;
            }
            if (shuttingDown) {
                break;
            }
        }
        return false;
    }

    /**
     * Drops the current graph, returning its elements to the pool, and makes the given sample the
     * pending root for the next run.
     */
    void reset(final CallStackSample pendingSample) {
        if (this.debugEnabled) {
            LOG.debug(String.format(messageTable[38], this));
        }
        if (this.callGraph != null) {
            if (this.callGraph.getRoot() != null) {
                this.flattenTree();
            }
        }
        this.callGraph = null;
        this.rootIndex = 0;
        this.frameIndex = 0;
        this.depth = 0;
        this.previousSample = null;
        this.pendingSample = pendingSample;
        this.firstSample = true;
        this.lastLockElement = null;
        this.reporter.enterPhase(messageTable[39]);
    }

    /**
     * Walks the whole tree with an explicit stack instead of recursion, flattening each element
     * and releasing it to CallElementPool after its children are pushed, so deep trees do not grow
     * the thread stack.
     */
    void flattenTree() {
        final boolean shuttingDown = AbstractCallStackSampler.shuttingDown;
        final Stack<CallElement> stack = new Stack<CallElement>();
        stack.push(this.callGraph.getRoot());
        while (!stack.isEmpty()) {
            final CallElement callElement = stack.pop();
            callElement.flatten();
            for (final CallElement callElement2 : callElement.getChildren()) {
                stack.push(callElement2);
                if (shuttingDown) {
                    break;
                }
            }
            // Released only after its children have been read, since the pool may hand the element
            // out again.
            CallElementPool.release(callElement);
            if (shuttingDown) {
                return;
            }
        }
    }

    /**
     * Finds how far the previous and next samples share frames, starting just below the root and
     * comparing class and method only.
     */
    private void mergeSample(final CallStackSample callStackSample, final CallStackSample callStackSample2, final CallStackSampler callStackSampler) {
        final boolean shuttingDown = AbstractCallStackSampler.shuttingDown;
        this.reporter.enterPhase(messageTable[15]);
        this.frameIndex = 0;
        this.depth = 1;
        final StackFrames frames = callStackSample.getFrames();
        final StackFrames nextFrames = callStackSample2.getFrames();
        // With root index 0 and frames [R, B, C, D] followed by [R, B, X], B matches and C does
        // not, leaving frameIndex 2 and depth 2.
        this.frameIndex = this.rootIndex + 1;
        while (this.frameIndex < frames.size() && this.frameIndex < nextFrames.size()) {
            final StackTraceElement stackTraceElement = (StackTraceElement) frames.get(this.frameIndex);
            final StackTraceElement stackTraceElement2 = (StackTraceElement) nextFrames.get(this.frameIndex);
            if (!this.sameFrame(stackTraceElement, stackTraceElement2)) {
                this.reporter.traceStep(messageTable[14], stackTraceElement2);
                if (!shuttingDown) {
                    break;
                }
            }
            final ResolvedCall resolveCall = callStackSampler.resolveCall(stackTraceElement);
            // Only frames the sink chooses to record, or looping frames, have elements, so only
            // they count toward depth.
            if (callStackSampler.shouldRecordCall(resolveCall, stackTraceElement, frames, this.frameIndex) || callStackSample.isLooping(stackTraceElement.getClassName(), stackTraceElement.getMethodName())) {
                ++this.depth;
            }
            // The resolved call is needed here only for that decision.
            ResolvedCallPool.release(resolveCall);
            // A shared looping frame passes its loop count on to the next sample, so the count
            // survives until the frame is closed.
            if (callStackSample.isLooping(stackTraceElement.getClassName(), stackTraceElement.getMethodName())) {
                final int loopCount = callStackSample.getLoopCount(stackTraceElement.getClassName(), stackTraceElement.getMethodName());
                if (loopCount > 0) {
                    callStackSample2.setLoopCount(stackTraceElement.getClassName(), stackTraceElement.getMethodName(), loopCount);
                }
            }
            ++this.frameIndex;
            if (shuttingDown) {
                break;
            }
        }
        this.reporter.recordCommonPrefix(this.frameIndex, this.depth);
    }

    /**
     * Closes the elements of the previous sample's frames from frameIndex inward, taking end
     * values from the next sample.
     */
    private void closeFrames(final CallStackSample callStackSample, final CallStackSample callStackSample2, final CallStackSampler callStackSampler) {
        final boolean shuttingDown = AbstractCallStackSampler.shuttingDown;
        this.reporter.enterPhase(messageTable[21]);
        final StackFrames frames = callStackSample.getFrames();
        this.reporter.traceCondition(messageTable[20], this.frameIndex < frames.size());
        if (this.frameIndex < frames.size()) {
            // The first element that is not shared; each closed element's last child is the next
            // one down.
            CallElement callElement = this.nodeAtDepth(this.depth);
            int frameIndex = this.frameIndex;
            while (frameIndex < frames.size()) {
                // The open path is shorter than the frame list, so there is nothing left to close.
                if (callElement == null) {
                    if (!shuttingDown) {
                        break;
                    }
                }
                final StackTraceElement stackTraceElement = (StackTraceElement) frames.get(frameIndex);
                final ResolvedCall resolveCall = callStackSampler.resolveCall(stackTraceElement);
                if (callStackSampler.shouldRecordCall(resolveCall, stackTraceElement, frames, frameIndex) || callStackSample.isLooping(stackTraceElement.getClassName(), stackTraceElement.getMethodName())) {
                    this.reporter.traceStep(messageTable[19], callElement);
                    // Start values were stored when the element opened, so the difference is the
                    // time in the call: opened at 100 and closed by a sample at 350 gives 250;
                    // block, wait and CPU become differences the same way.
                    callElement.setTimeSpentInMilliSec((int) (callStackSample2.getTimestamp() - callElement.getStartTimeInMilliSecs()));
                    callElement.setBlockTime((int) (callStackSample2.getBlockTime() - callElement.getBlockTime()));
                    callElement.setWaitTime((int) (callStackSample2.getWaitTime() - callElement.getWaitTime()));
                    callElement.setCpuTime((int) (callStackSample2.getCpuTime() - callElement.getCpuTime()));
                    callElement.flatten();
                    if (callStackSample.isLooping(stackTraceElement.getClassName(), stackTraceElement.getMethodName())) {
                        final int loopCount = callStackSample.getLoopCount(stackTraceElement.getClassName(), stackTraceElement.getMethodName());
                        if (loopCount > 0) {
                            callElement.setLoop(true);
                            callElement.setLoopCount(loopCount);
                        }
                    }
                    // Lock waits still open on this element end when the element ends.
                    this.closeContention(callElement, callStackSample2.getTimestamp());
                    callElement.setClosed();
                    callElement = callElement.getLastChild();
                    if (shuttingDown) {
                        this.reporter.traceStep(messageTable[7], stackTraceElement);
                    }
                }
                else {
                    // Unrecorded frames have no element, so the current element stays in place for
                    // the next frame.
                    this.reporter.traceStep(messageTable[7], stackTraceElement);
                }
                ResolvedCallPool.release(resolveCall);
                ++frameIndex;
                if (shuttingDown) {
                    break;
                }
            }
        }
    }

    /**
     * Adds elements for the recorded frames of the sample from frameIndex inward, each as the
     * child of the one before, starting under nodeAtDepth(depth - 1).
     */
    private void appendLeafFrames(final CallStackSample callStackSample, final CallStackSampler callStackSampler) {
        final boolean shuttingDown = AbstractCallStackSampler.shuttingDown;
        this.reporter.enterPhase(messageTable[2]);
        final StackFrames frames = callStackSample.getFrames();
        this.reporter.traceCondition(messageTable[9], this.frameIndex < frames.size());
        // In the mergeSample example, depth 2 gives parent B, and X is added beneath it.
        CallElement callElement = this.nodeAtDepth(this.depth - 1);
        if (this.frameIndex < frames.size()) {
            int frameIndex = this.frameIndex;
            while (frameIndex < frames.size()) {
                final StackTraceElement stackTraceElement = (StackTraceElement) frames.get(frameIndex);
                final ResolvedCall resolveCall = callStackSampler.resolveCall(stackTraceElement);
                if (callStackSampler.shouldRecordCall(resolveCall, stackTraceElement, frames, frameIndex) || callStackSample.isLooping(stackTraceElement.getClassName(), stackTraceElement.getMethodName())) {
                    // The element keeps the resolved call, so the call is released only for frames
                    // that get no element.
                    final CallElement newElement = this.newElement(stackTraceElement, resolveCall);
                    // Start values are the sample's running figures; closeFrames later turns them
                    // into differences.
                    newElement.setStartTimeInMilliSecs(callStackSample.getTimestamp());
                    newElement.setBlockTime(callStackSample.getBlockTime());
                    newElement.setWaitTime(callStackSample.getWaitTime());
                    newElement.setCpuTime(callStackSample.getCpuTime());
                    callElement.addChild(newElement);
                    this.reporter.recordChild(callElement, newElement);
                    callElement = newElement;
                    if (shuttingDown) {
                        ResolvedCallPool.release(resolveCall);
                        this.reporter.traceStep(messageTable[7], stackTraceElement);
                    }
                }
                else {
                    ResolvedCallPool.release(resolveCall);
                    this.reporter.traceStep(messageTable[7], stackTraceElement);
                }
                ++frameIndex;
                if (shuttingDown) {
                    break;
                }
            }
        }
        // No parent was found for the new frames; with debug logging the sample, the previous
        // sample, the open path and both counters are written out.
        if (callElement == null && LOG.isDebugEnabled()) {
            LOG.warn(messageTable[3]);
            for (int i = 0; callStackSample != null && i < callStackSample.getFrames().size(); ++i) {
                LOG.warn(callStackSample.getFrames().get(i));
                if (shuttingDown) {
                    break;
                }
            }
            LOG.warn(messageTable[4]);
            for (int j = 0; this.previousSample != null && j < this.previousSample.getFrames().size(); ++j) {
                LOG.warn(this.previousSample.getFrames().get(j));
                if (shuttingDown) {
                    break;
                }
            }
            LOG.warn(messageTable[8]);
            if (this.callGraph != null) {
                for (CallElement callElement2 = this.callGraph.getRoot(); callElement2 != null; callElement2 = callElement2.getLastChild()) {
                    LOG.warn(callElement2.toString());
                    if (shuttingDown) {
                        break;
                    }
                }
            }
            LOG.warn(messageTable[6] + this.depth + messageTable[1] + this.frameIndex + messageTable[5]);
        }
        else {
            // Without debug logging a missing element just ends this step.
            if (callElement == null) {
                return;
            }
            // A blocked sample records a lock wait on the deepest element, located at the
            // innermost frame, the last one in the list.
            if (callStackSample.isBlocked()) {
                this.lastLockElement = callElement;
                final int index = callStackSample.getFrames().size() - 1;
                // Guards against an empty frame list.
                if (index >= 0) {
                    this.addContention(callElement, callStackSample.getLockOwner(), callStackSample.getLockName(), callStackSample.getTimestamp(),
                            ((StackTraceElement) callStackSample.getFrames().get(index)).getClassName(),
                            ((StackTraceElement) callStackSample.getFrames().get(index)).getMethodName(),
                            ((StackTraceElement) callStackSample.getFrames().get(index)).getLineNumber());
                }
            }
            // The sample's exit call and all its nested async calls are attached to the deepest
            // element.
            if (callStackSample.getExitCall() != null) {
                final SnapshotExitCall exitCall = callStackSample.getExitCall();
                CallDetailUtil.prepareForCallGraph(exitCall, true);
                exitCall.setAddedToCG(true);
                exitCall.setCallingMethod(callElement.getClassName() + "" + callElement.getMethodName() + "" + callElement.getLineNumber());
                callElement.addExitCall(exitCall);
                this.reporter.recordExitCall(callElement, callStackSample.getExitCall());
                if (exitCall.hasNestedAsyncCalls()) {
                    for (int k = 0; k < exitCall.getNestedAsyncCalls().size(); ++k) {
                        final SnapshotExitCall nestedCall = (SnapshotExitCall) exitCall.getNestedAsyncCalls().get(k);
                        callElement.addExitCall(nestedCall);
                        this.reporter.recordExitCall(callElement, nestedCall);
                        if (shuttingDown) {
                            break;
                        }
                    }
                }
            }
            // A service endpoint id in the sample is also recorded on the deepest element.
            if (callStackSample.hasServiceEndPointId()) {
                callElement.addServiceEndPointId(callStackSample.getServiceEndPointId());
            }
        }
    }

    /**
     * Adds an open lock wait, with no end time set here, to the element; closeContention fills in
     * the end later.
     */
    private void addContention(final CallElement callElement, final String threadOwner, final String lockName, final long startTime, final String className, final String methodName, final int lineNumber) {
        if (callElement == null) {
            return;
        }
        if (this.debugEnabled) {
            LOG.debug(messageTable[34] + lockName + messageTable[35] + threadOwner + messageTable[36] + startTime);
        }
        final ContentionInfo contentionInfo = new ContentionInfo();
        contentionInfo.setLockName(lockName);
        contentionInfo.setThreadOwner(threadOwner);
        contentionInfo.setStartTime(startTime);
        contentionInfo.setClassName(className);
        contentionInfo.setMethodName(methodName);
        contentionInfo.setLineNumber(lineNumber);
        callElement.addBlockingInfo(contentionInfo);
    }

    // Closes the still-open lock waits, newest first, at the given time.
    private void closeContention(final CallElement callElement, final long endTime) {
        final boolean shuttingDown = AbstractCallStackSampler.shuttingDown;
        if (callElement.hasContentionInfo()) {
            final List<ContentionInfo> lockList = callElement.getLockList();
            if (lockList.size() > 0) {
                int i = 1;
                while (i <= lockList.size()) {
                    final ContentionInfo contentionInfo = lockList.get(lockList.size() - i);
                    // The scan stops at the first entry that already has an end time, so only the
                    // run of open entries at the end of the list is closed.
                    if (contentionInfo.getEndTime() >= 0L) {
                        return;
                    }
                    // More than one open entry at once is logged as a warning.
                    if (i > 1) {
                        LOG.warn(messageTable[49] + contentionInfo.getLockName() + messageTable[48] + contentionInfo.getStartTime());
                    }
                    if (this.debugEnabled) {
                        LOG.debug(String.format(messageTable[47], contentionInfo.getLockName(), contentionInfo.getThreadOwner(), endTime - contentionInfo.getStartTime()));
                    }
                    contentionInfo.setEndTime(endTime);
                    ++i;
                    if (shuttingDown) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Closes every open element on the path using one sample as both old and new, then closes the
     * root, which spans the whole graph.
     */
    private void finishSample(final CallStackSample sample, final CallStackSampler sampler) {
        this.reporter.enterPhase(messageTable[0]);
        this.depth = 1;
        this.frameIndex = this.rootIndex + 1;
        // Passing the same sample twice makes each frame's element end at that sample's time.
        this.closeFrames(sample, sample, sampler);
        final CallElement root = this.callGraph.getRoot();
        // Root time is the span from the first sample to this one.
        root.setTimeSpentInMilliSec((int) (sample.getTimestamp() - root.getStartTimeInMilliSecs()));
        root.setBlockTime((int) (sample.getBlockTime() - root.getBlockTime()));
        root.setWaitTime((int) (sample.getWaitTime() - root.getWaitTime()));
        root.setCpuTime((int) (sample.getCpuTime() - root.getCpuTime()));
        root.flatten();
        this.closeContention(root, sample.getTimestamp());
        root.setClosed();
    }

    private RootNodeType rootType() {
        return this.stackSource.getRootNodeType();
    }

    private boolean exceedsLimit() {
        // Counted by newElement, the root included.
        return this.callGraph.getTotalElementCount() > SnapshotService3.maxCallGraphElements;
    }

    private boolean isTruncated() {
        return false;
    }

    /**
     * Takes an element from CallElementPool and counts it in the graph total used by exceedsLimit.
     */
    private CallElement newElement(final StackTraceElement stackTraceElement, final ResolvedCall resolvedCall) {
        this.callGraph.setTotalElementCount(1 + this.callGraph.getTotalElementCount());
        final CallElement element = CallElementPool.obtain();
        element.setResolvedCall(resolvedCall);
        element.setClassName(stackTraceElement.getClassName());
        element.setMethodName(stackTraceElement.getMethodName());
        element.setLineNumber(stackTraceElement.getLineNumber());
        return element;
    }

    /**
     * Follows the last child from the root targetDepth times, along the most recently opened path;
     * depth 0 is the root itself, and the result is null when the path is shorter.
     */
    private CallElement nodeAtDepth(final int targetDepth) {
        final boolean shuttingDown = AbstractCallStackSampler.shuttingDown;
        CallElement callElement = this.callGraph.getRoot();
        int i = 0;
        while (i < targetDepth) {
            callElement = callElement.getLastChild();
            if (callElement == null && !shuttingDown) {
                break;
            }
            ++i;
            if (shuttingDown) {
                break;
            }
        }
        return callElement;
    }

    /**
     * Final step for a graph: closes all open elements against the last processed sample and
     * passes the graph to processGraph.
     */
    private void emitGraph(final CallStackSampler callStackSampler) {
        if (this.debugEnabled) {
            LOG.debug(String.format(messageTable[26], this, callStackSampler));
        }
        this.reporter.recordGraph(this.callGraph, this.cpuTimeCapture);
        // previousSample is the last sample folded in, so its timestamp becomes the graph's end.
        this.finishSample(this.previousSample, callStackSampler);
        this.reporter.recordGraph(this.callGraph, this.cpuTimeCapture);
        if (this.debugEnabled) {
            this.dumpGraph(this.callGraph);
        }
        this.reporter.graphCompleted();
        callStackSampler.processGraph(this.callGraph);
    }

    private void dumpGraph(final CallGraph callGraph) {
        this.dumpElement(callGraph.getRoot(), 0);
    }

    /**
     * Logs one element per line indented by its level, then its exit calls, then its children
     * recursively.
     */
    private void dumpElement(final CallElement callElement, final int level) {
        final boolean shuttingDown = AbstractCallStackSampler.shuttingDown;
        LOG.debug(this.indent(level) + "" + level + "" + callElement.getClassName() + "" + callElement.getMethodName() + "" + (callElement.isClosed() ? (String.valueOf(callElement.getTimeSpentInMilliSec()) + messageTable[11]) : messageTable[12]));
        if (callElement.getExitCalls() != null) {
            for (int i = 0; i < callElement.getExitCalls().length; ++i) {
                LOG.debug(this.indent(level) + "" + level + "" + messageTable[13] + callElement.getExitCalls()[i].toString());
                if (shuttingDown) {
                    break;
                }
            }
            if (shuttingDown) {
                LOG.debug(messageTable[10]);
            }
        }
        else {
            LOG.debug(messageTable[10]);
        }
        for (final CallElement callElement2 : callElement.getChildrenListForDebug()) {
            this.dumpElement(callElement2, level + 1);
            if (shuttingDown) {
                break;
            }
        }
    }

    /**
     * One tab per level, so level 2 gives two tabs.
     */
    private String indent(final int level) {
        final boolean shuttingDown = AbstractCallStackSampler.shuttingDown;
        String prefix = "";
        int i = 0;
        while (i < level) {
            prefix += "\t";
            ++i;
            if (shuttingDown) {
                break;
            }
        }
        return prefix;
    }

    /**
     * Ends sampling; run then emits the graph once the queue is drained.
     */
    void markFinished() {
        if (this.debugEnabled) {
            LOG.debug(String.format(messageTable[22], this));
        }
        this.finished = true;
    }

    /**
     * Line numbers are ignored, so a method that moved to another line between samples still
     * counts as the same call.
     */
    boolean sameFrame(final StackTraceElement stackTraceElement, final StackTraceElement stackTraceElement2) {
        return stackTraceElement.getClassName().equals(stackTraceElement2.getClassName()) && stackTraceElement.getMethodName().equals(stackTraceElement2.getMethodName());
    }

    boolean isRootFrame(final StackTraceElement stackTraceElement) {
        return stackTraceElement.getClassName().equals(this.stackSource.getName()) && stackTraceElement.getMethodName().equals(this.stackSource.getQualifier());
    }

    /**
     * After this, run returns at once; a pass already in progress keeps its own local copy.
     */
    void detach() {
        this.sink = null;
    }

    public boolean isRecording() {
        return true;
    }

    /**
     * Text depends on whether a sink is still attached.
     */
    public String describeState() {
        if (this.sink != null) {
            return String.format(messageTable[24], this.sink.toString());
        }
        return messageTable[25];
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(messageTable[37]);
        sb.append(super.toString());
        return sb.toString();
    }

    static {
        // Each entry is decoded once, at class load, together with the logger name below.
        messageTable = new String[]{
                decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")),
                decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")),
                decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")),
                decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")),
                decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")),
                decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")),
                decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")),
                decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")),
                decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")),
                decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars(""))};
        LOG = Logger.getLogger(decodeString(encodeChars("")));
    }

    /**
     * Returns the characters of s, changing a character only when s is exactly one character long.
     */
    private static char[] encodeChars(final String s) {
        final char[] charArray = s.toCharArray();
        if (charArray.length == 1) {
            final int n = 0;
            charArray[n] ^= 'e';
        }
        return charArray;
    }

    // XOR-decodes an obfuscated string constant with a five-character repeating key.
    private static String decodeString(final char[] value) {
        final int length = value.length;
        final char[] array = value;
        int i = 0;
        final int n = length;
        while (i < n) {
            final char[] array2 = array;
            final int index = i;
            array2[index] ^= decodeUtil(i);
            ++i;
        }
        // Interned, so equal decoded texts share one String instance.
        return new String(array).intern();
    }

    /**
     * Depends only on n modulo 5, so positions 0, 5, 10 and so on get the same character.
     */
    private static char decodeUtil(final int n) {
        switch (n % 5) {
            case 0: {
                return '\u001e';
            }
            case 1: {
                return 'e';
            }
            case 2: {
                return 'G';
            }
            case 3: {
                return '1';
            }
            default: {
                return 'e';
            }
        }
    }
}
