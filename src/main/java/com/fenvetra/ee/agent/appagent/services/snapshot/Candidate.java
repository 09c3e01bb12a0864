package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSample;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSampler;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSampler3;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSamplingTask;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSettings;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ActiveTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ComponentEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.SnapshotData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdResult;
import com.fenvetra.ee.agent.util.StackTraceCapture;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.ee.util.spi.EventContext;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A snapshot that a transaction collects: its policy, timing, exit calls, call graph and properties,
 * until the snapshot service sends it or drops it.
 */
public class Candidate implements SnapshotCandidate {

    public static boolean flowFlag;

    public static final int FLAG_ERROR = 1;
    public static final int FLAG_STALLED = 2;
    public static final int FLAG_DELAYED_DEEP_DIVE = 4;
    public static final int FLAG_SESSION = 8;

    private static final Evaluator DISCARD_CANCELLED = new Evaluator() {
        public boolean evaluate(long sequence, int flags) {
            return (flags & FLAG_ERROR) == 0 && sequence < 0L;
        }
    };

    private static final AtomicLong ID_SEQUENCE = new AtomicLong();

    private final long id = ID_SEQUENCE.incrementAndGet();
    private final TransactionContext2 transaction;
    private final String policy;
    private final String samplingDetail;
    private final SnapshotService snapshotService;
    private final SnapshotContext snapshotContext;
    private final String requestGuid;
    private final String requestId;
    private final SnapshotData snapshotData = new SnapshotData(id);
    private final Map<String, String> transactionProperties = new LinkedHashMap<String, String>();
    private final Map<String, String> requestData = new LinkedHashMap<String, String>();
    private final Map<String, String> logMessages = new LinkedHashMap<String, String>();

    private ExitCallData exitCalls = new ExitCallData();
    private int exitCallCount;
    private boolean exitCallsTruncated;
    private SnapshotExitCall currentExitCall;
    private SnapshotExitCall firstExitCall;
    private String requestTag;
    private String requestKey;
    private String tag;
    private TriggerState state;
    private String policyDetails;
    private String collectionOptions;
    private String sessionName;
    private boolean sessionSnapshot;
    private HotspotTracker hotspotTracker;
    private CallGraph callGraph;
    private String callGraphRoot;
    private int callGraphElementCount;
    private long callGraphDuration;
    private CallStackSampler callStackSampler;
    private CallStackSamplingTask samplingTask;
    private boolean callGraphFinished;
    private boolean submitted;
    private long startTime;
    private long endTime;
    private long timeSpent;
    private boolean error;
    private ErrorInfo errorInfo;
    private boolean stalled;
    private long stallDuration;
    private boolean delayedDeepDive;
    private int delayedDeepDiveOffset;
    private long serviceEndpointId;
    private boolean recorded;
    private boolean collected;
    private volatile boolean processed;
    private volatile boolean flushed;
    private volatile boolean cancelled;
    private volatile boolean suspended;
    private boolean interceptorMark;

    public Candidate(TransactionContext2 transaction, String policy, String samplingDetail, SnapshotService snapshotService,
                     SnapshotContext snapshotContext, String requestGuid, String requestId) {
        this.transaction = transaction;
        this.policy = policy;
        this.samplingDetail = samplingDetail;
        this.snapshotService = snapshotService;
        this.snapshotContext = snapshotContext;
        this.requestGuid = requestGuid;
        this.requestId = requestId;
        this.startTime = transaction != null ? transaction.getStartTime() : System.currentTimeMillis();
        this.interceptorMark = true;
    }

    public long getId() {
        return id;
    }

    public long getTrackId() {
        return id;
    }

    public String getGuid() {
        return requestGuid;
    }

    public String getDiagnosticSessionGUID() {
        return sessionSnapshot ? sessionName : null;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getRequestName() {
        BusinessTransaction2 bt = getBusinessTransaction();
        return bt != null ? bt.getName() : null;
    }

    public String getPolicy() {
        return policy;
    }

    public String getDeepDivePolicy() {
        return policy;
    }

    public String getPolicyName() {
        return policy;
    }

    public String getDetails() {
        return samplingDetail;
    }

    public String getSummary() {
        return policy + (samplingDetail != null ? " (" + samplingDetail + ")" : "") + " " + getRequestName();
    }

    public void setKey(String requestKey) {
        this.requestKey = requestKey;
    }

    public String getSamplingDetail() {
        return samplingDetail;
    }

    public TransactionContext2 getTransactionContext() {
        return transaction;
    }

    public BusinessTransaction2 getBusinessTransaction() {
        return transaction != null ? transaction.getTransaction() : null;
    }

    public BusinessTransaction2 getOwner() {
        return getBusinessTransaction();
    }

    public long getBusinessTransactionId() {
        BusinessTransaction2 bt = getBusinessTransaction();
        return bt != null ? bt.getId() : -1L;
    }

    public long getKey() {
        return getBusinessTransactionId();
    }

    public int score() {
        return getTimeTakenMs();
    }

    public int getScore() {
        return score();
    }

    public List<ComponentEntry> getCallChain() {
        List<ComponentEntry> chain = transaction != null ? transaction.getCallerChain() : null;
        return chain != null ? chain : Collections.<ComponentEntry>emptyList();
    }

    public String getSnapshotExitSequence() {
        return transaction != null ? transaction.getSnapshotSequenceCounter() : null;
    }

    public RequestUserExperience getEndToEndUserExperience() {
        return transaction != null ? transaction.getUserExperience() : null;
    }

    public long getEndToEndLatency() {
        return getTimeTaken();
    }

    public void setRequestTag(String requestTag) {
        this.requestTag = requestTag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setState(TriggerState state) {
        this.state = state;
    }

    public void setPolicyDetails(String policyDetails) {
        this.policyDetails = policyDetails;
    }

    public void setCollectionOptions(String collectionOptions) {
        this.collectionOptions = collectionOptions;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public void setSessionSnapshot(boolean sessionSnapshot) {
        this.sessionSnapshot = sessionSnapshot;
    }

    public void setHotspotTracker(HotspotTracker hotspotTracker) {
        this.hotspotTracker = hotspotTracker;
    }

    public HotspotTracker getHotspotTracker() {
        return hotspotTracker;
    }

    public int getHotspotCount() {
        return hotspotTracker != null ? hotspotTracker.size() : 0;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getTimeTaken() {
        if (endTime > 0L) {
            return Math.max(0L, endTime - startTime);
        }
        return timeSpent;
    }

    public int getTimeTakenMs() {
        return (int) Math.min(Integer.MAX_VALUE, getTimeTaken());
    }

    public void setTimeSpent(long timeSpent) {
        this.timeSpent = timeSpent;
    }

    public synchronized void addTimeSpent(long timeSpent) {
        this.timeSpent += timeSpent;
    }

    public void setCallGraph(CallGraph callGraph) {
        this.callGraph = callGraph;
    }

    public CallGraph getCallGraph() {
        return callGraph;
    }

    public void onCallGraph(CallGraph callGraph) {
        boolean submit;
        synchronized (this) {
            this.callGraph = callGraph;
            callGraphFinished = true;
            submit = flushed && !cancelled && !submitted;
            submitted |= submit;
        }
        if (submit && snapshotService != null) {
            snapshotService.submitSnapshot(this);
        }
    }

    public synchronized void addCallGraph(String rootName, int elementCount, long duration, CallGraph callGraph, boolean complete) {
        this.callGraph = callGraph;
        this.callGraphRoot = rootName;
        this.callGraphElementCount = elementCount;
        this.callGraphDuration = duration;
        this.collected = complete;
    }

    public boolean hasCallGraph() {
        return callGraph != null;
    }

    public SnapshotData getSnapshotData() {
        return snapshotData;
    }

    public void setExitCalls(ExitCallData exitCalls) {
        if (exitCalls != null) {
            this.exitCalls = exitCalls;
        }
    }

    public void linkExitCalls(ExitCallData source) {
        if (source != null && source != exitCalls) {
            exitCalls.addAll(source);
        }
    }

    public ExitCallData getExitCalls() {
        return exitCalls;
    }

    public ExitCallData getExitCallData() {
        return exitCalls;
    }

    public synchronized void countExitCall() {
        exitCallCount++;
    }

    public synchronized int getExitCallCount() {
        return exitCallCount;
    }

    public void markExitCall() {
        countExitCall();
    }

    public void prepareExitCall() {
        countExitCall();
    }

    public synchronized void setFirstExitCall(SnapshotExitCall exitCall) {
        if (firstExitCall == null) {
            firstExitCall = exitCall;
        }
    }

    public synchronized void markExitCallsTruncated() {
        exitCallsTruncated = true;
    }

    public synchronized boolean isExitCallsTruncated() {
        return exitCallsTruncated || exitCalls.isOverflow();
    }

    public synchronized boolean addExitCall(SnapshotExitCall exitCall, ExitCallContext exitCallContext) {
        return addExitCall(exitCall);
    }

    public synchronized boolean addExitCall(SnapshotExitCall exitCall) {
        if (exitCall == null || processed) {
            return false;
        }
        currentExitCall = exitCall;
        exitCalls.add(exitCall);
        return true;
    }

    public synchronized void onExitCallAdded() {
        exitCallCount++;
    }

    public synchronized void clearExitCall() {
        currentExitCall = null;
    }

    public synchronized void addProperty(String name, String value) {
        if (name != null) {
            transactionProperties.put(name, value);
        }
    }

    public void setProperty(String name, String value) {
        addProperty(name, value);
    }

    public synchronized void addData(String name, String value) {
        if (name != null && value != null) {
            requestData.put(name, value);
        }
    }

    public synchronized Map<String, String> getTransactionProperties() {
        Map<String, String> properties = new LinkedHashMap<String, String>(requestData);
        properties.putAll(transactionProperties);
        return properties;
    }

    public synchronized int getLogMessageCount() {
        return logMessages.size();
    }

    public synchronized NameValuePair[] getLogMessages() {
        return NameValuePair.convertMap(logMessages);
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public void setErrorInfo(ErrorInfo errorInfo) {
        this.errorInfo = errorInfo;
    }

    public void setStalled(boolean stalled) {
        this.stalled = stalled;
    }

    public void setStallDuration(long stallDuration) {
        this.stallDuration = stallDuration;
    }

    public synchronized void consider(int ageMillis, ThresholdResult threshold, ActiveTransactionContext txn) {
        if (threshold == null || processed || delayedDeepDive) {
            return;
        }
        delayedDeepDive = true;
        delayedDeepDiveOffset = ageMillis;
    }

    public boolean getDelayedDeepDive() {
        return delayedDeepDive;
    }

    public int getDelayedDeepDiveOffset() {
        return delayedDeepDiveOffset;
    }

    public void setServiceEndpointId(long serviceEndpointId) {
        this.serviceEndpointId = serviceEndpointId;
    }

    public long getSequence() {
        return cancelled ? -id : id;
    }

    public int getFlags() {
        return (error ? FLAG_ERROR : 0) | (stalled ? FLAG_STALLED : 0)
                | (delayedDeepDive ? FLAG_DELAYED_DEEP_DIVE : 0) | (sessionSnapshot ? FLAG_SESSION : 0);
    }

    public Evaluator getEvaluator() {
        return DISCARD_CANCELLED;
    }

    public void setRecorded(boolean recorded) {
        this.recorded = recorded;
    }

    public boolean isCollected() {
        return collected;
    }

    public boolean isProcessed() {
        return processed;
    }

    public boolean isFlushed() {
        return flushed;
    }

    public void markFailed() {
        error = true;
    }

    public void markDone() {
        if (endTime <= 0L) {
            endTime = System.currentTimeMillis();
        }
    }

    public void completeFrom(TransactionContext2 context) {
        if (context != null && context.getEndTime() != null) {
            endTime = context.getEndTime();
        } else {
            markDone();
        }
        complete();
    }

    public void release() {
        suspended = true;
    }

    public void resume() {
        suspended = false;
    }

    public void clearInterceptorMark() {
        interceptorMark = false;
    }

    public void finish() {
        markDone();
        complete();
    }

    public void complete() {
        CallStackSamplingTask task;
        boolean awaitCallGraph;
        synchronized (this) {
            if (flushed || cancelled) {
                return;
            }
            flushed = true;
            task = samplingTask;
            samplingTask = null;
            awaitCallGraph = task != null && !callGraphFinished;
            submitted = !awaitCallGraph;
        }
        if (awaitCallGraph) {
            task.finalizeSnapshot(this);
            return;
        }
        if (task != null) {
            task.disable();
        }
        if (snapshotService != null) {
            snapshotService.submitSnapshot(this);
        }
    }

    public void cancel() {
        CallStackSamplingTask task;
        CallStackSampler graphSampler;
        synchronized (this) {
            cancelled = true;
            flushed = true;
            exitCalls.clear();
            task = samplingTask;
            graphSampler = callStackSampler;
            samplingTask = null;
        }
        if (task != null) {
            task.disable();
            graphSampler.shutdown();
        }
    }

    public boolean collect(com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallContext exitCallContext,
                           RootNodeDescriptor rootNode, EventContext collectionContext, EventContext callGraphContext,
                           CallStackSampler3 sampler, CallStackSettings settings, boolean deepDive) {
        return collectForThread(exitCallContext, rootNode, collectionContext, callGraphContext, sampler, settings,
                null, null, deepDive);
    }

    public synchronized boolean collectForThread(com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallContext exitCallContext,
                                                 RootNodeDescriptor rootNode, EventContext collectionContext,
                                                 EventContext callGraphContext, CallStackSampler3 sampler,
                                                 CallStackSettings settings, Object threadState, Object startNode,
                                                 boolean deepDive) {
        if (processed || cancelled || !sampler.isCollecting()) {
            return false;
        }
        startTime = exitCallContext.getClock().getStartTime();
        Thread thread = threadState instanceof Thread ? (Thread) threadState : transaction.getCallerHint();
        CallStackSample first = new CallStackSample(TimeUtil.now(), StackTraceCapture.capture(transaction, thread,
                transaction.getMaxFrames(), transaction.getSkipFrames(), transaction.getContextMask(), transaction.getFlags()));
        Snapshot.CpuTimeCapture cpuTimeCapture = deepDive ? Snapshot.CpuTimeCapture.BLOCK_WAIT_CPU : Snapshot.CpuTimeCapture.NONE;
        callStackSampler = new CallStackSampler(transaction, rootNode, first, this, SnapshotService3.queueCapacity,
                cpuTimeCapture, callGraphContext, settings);
        samplingTask = new CallStackSamplingTask(transaction, collectionContext, settings, sampler, callStackSampler,
                CallStackSamplingTask.DEFAULT_SAMPLE_FACTOR, false, cpuTimeCapture, false, false, 0L);
        callStackSampler.start(Math.max(1, settings.getDepthLimit(false)), null);
        samplingTask.beginSampling(this);
        collected = true;
        return true;
    }

    public CallStackSample getFinalSample() {
        return new CallStackSample(endTime > 0L ? endTime : System.currentTimeMillis(), new StackTraceElement[0]);
    }

    public void markProcessed() {
        processed = true;
    }

    @Override
    public String toString() {
        return "Candidate[" + id + ", " + policy + ", " + getRequestName()
                + (callGraphRoot != null ? ", " + callGraphRoot + " " + callGraphElementCount + " " + callGraphDuration : "") + "]";
    }

    /**
     * Decides from a snapshot's sequence and flags whether its samples are discarded.
     */
    public interface Evaluator {
        boolean evaluate(long sequence, int flags);
    }
}
