/*
 * Holds the per-request state of one business transaction as it runs on a thread: the transaction
 * it belongs to, its correlation key, upstream component records, snapshot flags, socket byte
 * counters, exit-call metrics and error state. The constructor copies the transaction's active
 * flag, starts snapshot activity when the transaction has snapshots enabled, registers the context
 * with ServiceRegistry and records the start time; release reverses the registration and stops
 * snapshot activity. Snapshot activity is switched on and off by updateSnapshotState whenever the
 * enabled or snapshotActive flag changes. Many public accessors are alternate names over the same
 * few fields. The inner classes are views that read or change this context's fields directly.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.AgentInfo;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.services.snapshot.Candidate;
import com.fenvetra.ee.agent.appagent.services.snapshot.HotspotTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService3;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ComponentEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CorrelatedSegment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallMetrics;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.MetricState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContextInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCalls;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HeaderBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncCorrelationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EndpointInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.SampleTask;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TimeTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitPointMetricSet;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumRecorder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestInfo;
import com.fenvetra.ee.agent.util.CollectionUtil;
import com.fenvetra.ee.agent.util.IdGenerator;
import com.fenvetra.ee.agent.util.SamplingTarget;
import com.fenvetra.ee.agent.util.ServiceEndPointSet;
import com.fenvetra.ee.agent.util.ServiceRegistry;
import com.fenvetra.ee.agent.util.SnapshotActivity;
import com.fenvetra.ee.agent.util.StackTraceCapture;
import com.fenvetra.ee.agent.util.TimeAccumulator;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ExitStatusChecks;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.ee.util.javaspecific.ThreadSafeList;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Equality and hashing rest only on the generated id, so two contexts built for the same business
 * transaction are still distinct keys in maps and sets.
 */
public class TransactionContext2
		extends com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallContext
		implements TransactionContextInfo, SamplingTarget, ActiveTransactionContext, CorrelatedTransactionContext, ITransactionContext, TrackedContext {
	private static final Logger LOG;
	/**
	 * Assigned in the static block and read by every instance's id initializer, so it must exist
	 * before the first constructor runs.
	 */
	private static IdGenerator idSource;
	private final BusinessTransaction2 transaction;
	private BusinessTransaction2 parentTransaction;
	private TimeTracker stateHolder;
	private TransactionContextInfo listener;
	private List<ComponentEntry> records = CollectionUtil.newList();
	private boolean entryPoint;
	private boolean exitPoint;
	private boolean deferred;
	private RequestUserExperience userExperience;
	private boolean active;
	private String correlationId;
	private boolean exported;
	/**
	 * Volatile together with ready, snapshotActive, snapshotRunning and debugFlag, so a flag
	 * written on one thread is seen by others without locking; the updates themselves are not
	 * atomic.
	 */
	private volatile boolean enabled = true;
	private volatile boolean ready = false;
	private String requestName;
	private String userIdentity;
	private ThresholdResult callGraph;
	private EndpointInfo configuration;
	private String remoteAddress;
	private final long startTime;
	private String sessionKey;
	private boolean snapshotRequested;
	private boolean debugged = false;
	private String label;
	private TransactionContext3 currentSegment;
	private boolean sealed;
	private boolean closed;
	private String category;
	private boolean ignored = false;
	/**
	 * Taken from the shared generator as each instance is created; it also serves as the request
	 * segment id and as the RequestContext request id.
	 */
	private final int id = idSource.nextId();
	private boolean matched;
	private TransactionContext3 pendingSegment = null;
	private int depth;
	/**
	 * snapshotActive is the requested state and snapshotRunning the state actually started through
	 * SnapshotActivity; updateSnapshotState keeps the second in line with the first and with
	 * enabled.
	 */
	private volatile boolean snapshotActive;
	private volatile boolean snapshotRunning;
	private volatile boolean debugFlag;
	private Candidate snapshot;
	/**
	 * Replaced by getTransactionKey in experimental mode; asyncContext only returns it when it is
	 * an AsyncCorrelationContext, so any other ExitCallContext stored here counts as no async
	 * context.
	 */
	private ExitCallContext exitCallContext;
	private long elapsedTime;
	private RootNodeDescriptor callStack;
	private static TransactionTimer timerService;
	private boolean tracked;
	private boolean remote;
	private String uriTemplate;
	private volatile EumRecorder eumContext;
	private TimeAccumulator timeSpent;
	private long readBytes;
	private long writtenBytes;
	private long readBytesExtra;
	private long writtenBytesExtra;
	private int readCount;
	private int writeCount;
	private long unattributedReadBytes;
	private long unattributedWrittenBytes;
	private long unattributedReadBytesExtra;
	private long unattributedWrittenBytesExtra;
	private int unattributedReadCount;
	private int unattributedWriteCount;
	/**
	 * Public nesting depths changed by the start and end socket read and write methods; each start
	 * is expected to be matched by one end so the value returns to zero.
	 */
	public int readsInProgress;
	public int writesInProgress;
	private boolean collecting = true;
	private boolean flagged;
	private String dbStatement;
	private String nextHop;
	/**
	 * One MetricState per metric set; recordMetric replaces an entry when the requested flag
	 * differs from the stored one.
	 */
	private final Map<ExitPointMetricSet, MetricState> metricStates = new HashMap();
	private final ServiceEndPointSet serviceEndPoints = new ServiceEndPointSet();
	private final RequestContext requestContext = new RequestContext();
	private final TransactionMarkerStack markerStack = new TransactionMarkerStack(this);
	private final InterceptorTracker interceptorTracker = new InterceptorTracker();
	private final SnapshotState snapshotState = new SnapshotState();
	private final NameSuffix suffix = new NameSuffix();
	private final Map<String, String> collectedData = new HashMap<String, String>();
	private List snapshotElements;
	private final List snapshotAttachments = new java.util.ArrayList();
	private volatile boolean keepAlive;
	private int snapshotSequence;
	private final SnapshotLink snapshotLink = new SnapshotLink();

	/**
	 * Created on first use by getSegment, so it stays null for contexts that never look up an
	 * exit-call segment.
	 */
	private HashMap<Long, ExitCallMetrics> segmentsById;
	private boolean overflowed;
	private boolean truncated;
	/**
	 * Captured only when SnapshotService3 is enabled at construction, and stays null otherwise;
	 * getMethodsInStack and toDebugString both check for that.
	 */
	private StackTraceElement[] stackTrace;
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private TransactionContext2 parent;
	private String parentId;
	private String transactionGuid;
	private String ueRequestGuid;
	private String ueClientId;
	private String uePageId;
	private boolean deepDiveEnabled;
	private boolean errorReported;
	private boolean error;
	private boolean async;
	private boolean continuation;
	private boolean recording;
	private boolean end;
	/**
	 * Null until the first setDone(true), after which it is never overwritten.
	 */
	private Long endTime;
	private String exitDetail;
	private String detail;
	private String entryDetail;
	private String entryClassName;
	private String entryMethodName;
	private String correlationHeader;
	private String httpHeader;
	private String originSessionName;
	private String originSessionNameSuffix;
	private String originSnapshotRequest;
	private boolean interceptionSession;
	private boolean participant;
	private long serviceEndpointId;
	private String correlationTag;
	private TransactionContext3 requestInfo;
	private String soapEndpoint;
	private String xbtId;
	private String sequenceId;
	private String incomingSequence;
	private boolean asyncTailEnabled;
	private String inflightSessionInfo;
	private boolean hotspotCaptured;
	private String snapshotName;
	private HotspotTracker hotspotTracker;
	private String stallInfo;
	private String stallDetails;
	private Clock clock;

	/**
	 * Binds the context to the thread returned by StackTraceCapture.getCurrentThread.
	 */
	public TransactionContext2(BusinessTransaction2 businessTransaction) {
		this(businessTransaction, StackTraceCapture.getCurrentThread());
	}

	public TransactionContext2(BusinessTransaction2 businessTransaction, Thread thread) {
		super(thread);
		this.transaction = businessTransaction;
		// Copying the active flag first gives the context the transaction's state at creation
		// time; later changes to the transaction are not followed unless setActive is called
		// again.
		setActive(businessTransaction.isActive());
		// For a snapshot-enabled transaction, the timer service (if one was available at class
		// initialization) is told its id, and setSnapshotActive(true) begins snapshot activity at
		// once through updateSnapshotState.
		if (businessTransaction.isSnapshotEnabled()) {
			if (timerService != null) {
				timerService.track(this.transaction.getId());
			}
			setSnapshotActive(true);
		}
		if (SnapshotService3.isEnabled()) {
			stackTrace = StackTraceCapture.captureStackTrace(new Throwable());
		}
		// Registers this object, which release later unregisters; the start time is read after
		// registration.
		ServiceRegistry.getInstance().register(this);
		startTime = TimeUtil.now();
	}

	public void setCollecting(boolean collecting) {
		this.collecting = collecting;
	}

	public boolean isCollecting() {
		return collecting;
	}

	/**
	 * Has effect only while the agent kernel has debugging enabled; a request made while it is off
	 * is dropped, not remembered.
	 */
	public void enableDebugFlag() {
		if (AgentKernel.getInstance().isDebugEnabled()) {
			debugFlag = true;
		}
	}

	/**
	 * Both the kernel setting and the local flag must be on, so turning kernel debugging off hides
	 * a flag that was set earlier.
	 */
	public boolean isDebugFlag() {
		if (AgentKernel.getInstance().isDebugEnabled()) {
			return debugFlag;
		}
		return false;
	}

	public BusinessTransaction2 getTransaction() {
		return transaction;
	}

	public String getTransactionName() {
		if (transaction != null) {
			return transaction.getName();
		}
		return null;
	}

	public TimeTracker getStateHolder() {
		return stateHolder;
	}

	public void setStateHolder(TimeTracker tracker) {
		stateHolder = tracker;
	}

	public void setRecords(List<ComponentEntry> entries) {
		records = entries;
	}

	public boolean isEntryPoint() {
		return entryPoint;
	}

	public void setEntryPoint(boolean entryPoint) {
		this.entryPoint = entryPoint;
	}

	public boolean isExitPoint() {
		return exitPoint;
	}

	public void setExitPoint(boolean exitPoint) {
		this.exitPoint = exitPoint;
	}

	public Candidate createSnapshot(String name, String detail, SnapshotService snapshotService) {
		return createSnapshot(name, detail, snapshotService, null);
	}

	/**
	 * Builds a snapshot candidate from this context, the browser request guid of the EUM recorder
	 * when one is attached, and the request id and tag from the current thread's interception
	 * context.
	 */
	public Candidate createSnapshot(String name, String detail, SnapshotService snapshotService,
			SnapshotContext snapshotContext) {
		String requestGuid = eumContext != null ? eumContext.getRequestGuid() : null;
		InterceptionContext interceptionContext = TransactionMonitorService.getInstance().getInterceptionContext();
		String requestId = null;
		String requestTag = null;
		// Request id and tag are read only when the interception context has request info, so the
		// candidate gets null for both otherwise.
		if (interceptionContext.hasRequestInfo()) {
			requestId = interceptionContext.getRequestId();
			requestTag = interceptionContext.getRequestTag();
		}

		Candidate candidate = new Candidate(this, name, detail, snapshotService, snapshotContext, requestGuid,
				requestId);
		// The tag is set on the candidate only when present, leaving the candidate's own default
		// in place otherwise.
		if (requestTag != null) {
			candidate.setRequestTag(requestTag);
		}
		if (LOG.isDebugEnabled()) {
			// Calling getTransactionKey here can create and store a key as a side effect when none
			// exists yet.
			LOG.debug(strings[19] + getTransaction().getName() + strings[18] + getTransactionKey() + strings[20]
					+ requestGuid + "");
		}
		// The recorder is told about the snapshot after the candidate is built; the false argument
		// is passed as given.
		if (eumContext != null) {
			eumContext.notifySnapshot(name, false);
		}
		return candidate;
	}

	public Candidate getSnapshot() {
		return snapshot;
	}

	public void setSnapshot(Candidate candidate) {
		snapshot = candidate;
	}

	public List<ComponentEntry> getRecords() {
		return records;
	}

	/**
	 * Expects setStateHolder to have been called; a null state holder makes this and
	 * getServiceName fail.
	 */
	public boolean hasStateHolder() {
		return stateHolder.hasDetails();
	}

	public String getServiceName() {
		if (stateHolder.hasDetails()) {
			return stateHolder.getDetails().getServiceName();
		}
		return null;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Reads the details without checking hasDetails first, unlike getSegments, so callers should
	 * check that details exist.
	 */
	public boolean hasSegment(SampleTask sampleTask) {
		return getStateHolder().getDetails().contains(sampleTask);
	}

	/**
	 * Returns null, not an empty collection, when the state holder has no details.
	 */
	public Collection<SampleTask> getSegments() {
		if (getStateHolder().hasDetails()) {
			return getStateHolder().getDetails().getTasks();
		}
		return null;
	}

	public TransactionContextInfo getListener() {
		return listener;
	}

	public void setListener(TransactionContextInfo listener) {
		this.listener = listener;
	}

	public String getCorrelationId() {
		return correlationId;
	}

	public void setCorrelationId(String correlationId) {
		this.correlationId = correlationId;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Turning the context off stops running snapshot activity, and turning it back on restarts it
	 * if snapshotActive is still set.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		updateSnapshotState();
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public String getRequestName() {
		return requestName;
	}

	public void setRequestName(String requestName) {
		this.requestName = requestName;
	}

	public String getUserIdentity() {
		return userIdentity;
	}

	public boolean hasUserIdentity() {
		return userIdentity != null;
	}

	public void setUserIdentity(String userIdentity) {
		this.userIdentity = userIdentity;
	}

	public ThresholdResult getCallGraph() {
		return callGraph;
	}

	public void setCallGraph(ThresholdResult callGraph) {
		this.callGraph = callGraph;
	}

	public EndpointInfo getConfiguration() {
		return configuration;
	}

	/**
	 * The debug message is built only when debug logging is on; a null endpoint uses a fixed table
	 * text in place of its toString.
	 */
	public void setConfiguration(EndpointInfo endpointInfo) {
		configuration = endpointInfo;
		if (LOG.isDebugEnabled()) {
			LOG.debug(strings[14] + toString() + strings[16] + (endpointInfo != null ? endpointInfo.toString()
					: strings[15]));
		}
	}

	/**
	 * In experimental mode the key comes from the async correlation context, created on first
	 * call; otherwise it is created once by the demarcator sink and cached in correlationId.
	 */
	public String getTransactionKey() {
		if (TransactionMonitorService.experimentalMode) {
			// If the sink's correlation context is not an AsyncCorrelationContext, asyncContext
			// stays null and the next line fails.
			if (asyncContext() == null) {
				exitCallContext = TransactionMonitorService.getDemarcatorSink().createCorrelationContext(this);
			}
			return asyncContext().getTransactionKey();
		}
		// Lazy creation means reading the key has a side effect: the first caller fixes the key
		// for the rest of the context's life unless setTransactionKey replaces it.
		if (correlationId == null) {
			correlationId = TransactionMonitorService.getDemarcatorSink().createTransactionKey(this);
		}
		return correlationId;
	}

	/**
	 * In experimental mode the sink rebinds the key on the async context and the method stops
	 * there unless TransactionMonitor.fallThrough is set.
	 */
	public void setTransactionKey(String transactionKey) {
		if (TransactionMonitorService.experimentalMode) {
			TransactionMonitorService.getDemarcatorSink().rebindTransactionKey(asyncContext(), transactionKey, this);
			if (!TransactionMonitor.fallThrough) {
				return;
			}
		}
		// An existing key is replaced in the sink before the field changes, so the sink sees the
		// old and new key together; with no earlier key, only the field is set.
		if (correlationId != null) {
			TransactionMonitorService.getDemarcatorSink().replaceTransactionKey(correlationId, transactionKey, this);
		}
		correlationId = transactionKey;
	}

	public boolean isDeferred() {
		return deferred;
	}

	public void setDeferred(boolean deferred) {
		this.deferred = deferred;
	}

	public RequestUserExperience getUserExperience() {
		return userExperience;
	}

	public void setUserExperience(RequestUserExperience userExperience) {
		this.userExperience = userExperience;
	}

	public boolean hasSessionKey() {
		return sessionKey != null;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public boolean isSnapshotRequested() {
		return snapshotRequested;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public void setRemoteAddress(String remoteAddress) {
		// String.valueOf turns a null address into the text "null", so after any call this getter
		// never returns null.
		this.remoteAddress = String.valueOf(remoteAddress);
	}

	public long getStartTime() {
		return startTime;
	}

	public void setSnapshotRequested(boolean snapshotRequested) {
		this.snapshotRequested = snapshotRequested;
	}

	public boolean isExported() {
		return exported;
	}

	public void setExported(boolean exported) {
		this.exported = exported;
	}

	public boolean isDebugged() {
		return debugged;
	}

	public void setDebugged(boolean debugged) {
		this.debugged = debugged;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public TransactionContext3 getCurrentSegment() {
		return currentSegment;
	}

	public void setCurrentSegment(TransactionContext3 segment) {
		currentSegment = segment;
	}

	public boolean isSealed() {
		return sealed;
	}

	public void setSealed(boolean sealed) {
		this.sealed = sealed;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public TransactionContext getContext() {
		return context;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public TransactionContext3 getPendingSegment() {
		return pendingSegment;
	}

	public void setPendingSegment(TransactionContext3 segment) {
		pendingSegment = segment;
	}

	public boolean isMatched() {
		return matched;
	}

	public void setMatched(boolean matched) {
		this.matched = matched;
	}

	public boolean isIgnored() {
		return ignored;
	}

	public void setIgnored(boolean ignored) {
		this.ignored = ignored;
	}

	/**
	 * Adds a signed amount, so a caller passes a negative value to leave a level; nothing stops
	 * the depth going below zero.
	 */
	public void addDepth(int amount) {
		depth += amount;
	}

	public int getDepth() {
		return depth;
	}

	public Thread getCallerHint() {
		return getThread();
	}

	/**
	 * Limits call chain capture to the service-wide maximum depth, not a per-context value.
	 */
	public int getMaxFrames() {
		return TransactionMonitorService.getMaxCallChainDepth();
	}

	public int getSkipFrames() {
		return 0;
	}

	public int getContextMask() {
		return 0;
	}

	public int getFlags() {
		return 0;
	}

	/**
	 * Every change goes through updateSnapshotState, so setSnapshotEnabled, setCaptureEnabled,
	 * setSnapshotting and release all start or stop snapshot activity through this one method.
	 */
	public void setSnapshotActive(boolean snapshotActive) {
		this.snapshotActive = snapshotActive;
		updateSnapshotState();
	}

	public boolean isSnapshotActive() {
		return snapshotActive;
	}

	public boolean isSnapshotRunning() {
		return snapshotRunning;
	}

	// Starts or stops snapshot activity when the active/enabled flags change.
	private void updateSnapshotState() {
		// Begins activity once: snapshotRunning guards against a second SnapshotActivity.begin
		// when the flags are set again while already running.
		if ((snapshotActive) && (enabled) && (!snapshotRunning)) {
			SnapshotActivity.begin();
			snapshotRunning = true;
			LOG.debug(strings[1] + Long.toString(transaction.getId()) + strings[2] + Thread.currentThread().toString());
			// Returning after a start skips the stop check, which could not match anyway since
			// both flags were just seen as on.
			if (!TransactionMonitor.fallThrough) {
				return;
			}
		}
		// Stops only a running snapshot, so calling with both flags already off does not call
		// SnapshotActivity.end again, keeping begin and end paired.
		if ((snapshotRunning) && ((!snapshotActive) || (!enabled))) {
			LOG.debug(strings[0] + Long.toString(transaction.getId()) + strings[2] + Thread.currentThread().toString());
			SnapshotActivity.end();
			snapshotRunning = false;
		}
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		// Exact class comparison means an instance of a subclass never equals a plain
		// TransactionContext2 even with the same id.
		if ((other == null) || (getClass() != other.getClass())) {
			return false;
		}

		TransactionContext2 otherContext = (TransactionContext2) other;

		return id == otherContext.id;
	}

	/**
	 * The single place that narrows exitCallContext; getAsyncContext, getCorrelationContext and
	 * getAsyncCorrelationContext all return its result.
	 */
	private AsyncCorrelationContext asyncContext() {
		return exitCallContext instanceof AsyncCorrelationContext ? (AsyncCorrelationContext) exitCallContext : null;
	}

	public ExitCallContext getExitCallContext() {
		return exitCallContext;
	}

	public void setExitCallContext(ExitCallContext correlationContext) {
		exitCallContext = correlationContext;
	}

	public long getElapsedTime() {
		return elapsedTime;
	}

	public void setElapsedTime(long elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	/**
	 * Falls back to the empty root's name and qualifier, so neither this nor getCallStackDetail
	 * returns a value taken from a null descriptor.
	 */
	public String getCallStack() {
		if (callStack != null) {
			return callStack.getName();
		}
		return RootNodeDescriptor.EMPTY_ROOT.getName();
	}

	public String getCallStackDetail() {
		if (callStack != null) {
			return callStack.getQualifier();
		}
		return RootNodeDescriptor.EMPTY_ROOT.getQualifier();
	}

	public void setCallStack(RootNodeDescriptor rootNodeDescriptor) {
		callStack = rootNodeDescriptor;
	}

	/**
	 * Reads from the current thread's interception context, not from the thread this context was
	 * created on.
	 */
	public HttpRequestInfo getHttpRequest() {
		ThreadContext threadContext = TransactionMonitorService.getInstance().getInterceptionContext()
				.getThreadContext();
		return threadContext != null ? threadContext.getHttpRequest() : null;
	}

	/**
	 * A header counts only when its value parses as true, which Boolean.parseBoolean grants only
	 * for "true" in any letter case; missing headers or other values give false.
	 */
	public boolean isTrackedByHeader() {
		ThreadContext threadContext = TransactionMonitorService.getInstance().getInterceptionContext()
				.getThreadContext();
		if ((threadContext != null) && (threadContext.getHeaders() != null)) {
			String value = threadContext.getHeaders().getHeader(strings[17]);
			if ((value != null) && (Boolean.parseBoolean(value))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return id;
	}

	public BusinessTransaction2 getParentTransaction() {
		return parentTransaction;
	}

	public void setParentTransaction(BusinessTransaction2 parentTransaction) {
		this.parentTransaction = parentTransaction;
	}

	/**
	 * A null parent clears both the parent context and the parent transaction, unlike setParent,
	 * which leaves the old parent transaction in place when given null.
	 */
	public void setParentTransaction(TransactionContext2 parentContext) {
		this.parent = parentContext;
		this.parentTransaction = parentContext != null ? parentContext.getBusinessTransaction() : null;
	}

	public int getSnapshotSequence() {
		return snapshotSequence;
	}

	public void setSnapshotSequence(int snapshotSequence) {
		this.snapshotSequence = snapshotSequence;
	}

	public void setSnapshotData(List snapshotData) {
		setSnapshotElements(snapshotData);
	}

	public void setEumContext(EumRecorder eumRecorder) {
		eumContext = eumRecorder;
	}

	public EumRecorder getEumContext() {
		return eumContext;
	}

	@Override
	public String toString() {
		// The fall-through flag is read once so every branch of this rendering sees the same
		// value.
		boolean fallThrough = TransactionMonitor.fallThrough;
		StringBuilder builder = new StringBuilder();
		String transactionPart = "";

		if (transaction != null) {
			transactionPart = strings[4] + transaction.getShortName();
			if (fallThrough) {
				transactionPart = "";
			}
		}
		// Appends the transaction itself, which prints "null" when absent, while transactionPart
		// stays empty in that case.
		builder.append(strings[9]).append(strings[6] + transaction).append(transactionPart);
		if (correlationId != null) {
			builder.append(strings[10] + correlationId);
		}
		if (getCurrentExitCall() != null) {
			builder.append(strings[3] + getCurrentExitCall());
			if (fallThrough) {
				builder.append(strings[8]);
			}
		} else {
			builder.append(strings[8]);
		}
		if (entryPoint) {
			builder.append(strings[12] + entryPoint);
		}
		if (exitPoint) {
			builder.append(strings[11] + exitPoint);
		}
		if (snapshotRequested) {
			builder.append(strings[7] + snapshotRequested);
		}
		if (label != null) {
			builder.append(strings[5] + label);
		}
		// The identity hash tells apart two contexts whose other printed fields are the same.
		builder.append(strings[13] + System.identityHashCode(this));
		builder.append(']');
		return builder.toString();
	}

	public boolean isTracked() {
		return tracked;
	}

	public void setTracked(boolean tracked) {
		this.tracked = tracked;
	}

	public boolean isRemote() {
		return remote;
	}

	public void setRemote(boolean remote) {
		this.remote = remote;
	}

	public String getUriTemplate() {
		return uriTemplate;
	}

	public void setUriTemplate(String uriTemplate) {
		this.uriTemplate = uriTemplate;
	}

	public TimeAccumulator getTimeSpent() {
		return timeSpent;
	}

	/**
	 * The accumulator is created on first use, so getTimeSpent returns null until some time has
	 * been recorded.
	 */
	public void recordTimeSpent(long time) {
		if (null == timeSpent) {
			timeSpent = new TimeAccumulator();
		}
		timeSpent.add(time);
	}

	/**
	 * Does nothing unless identifier reporting is enabled; bytes go to the current exit call and
	 * the attributed counters when there is one, or to the unattributed counters when there is
	 * none.
	 */
	public void socketBytesRead(long bytes, long extraBytes) {
		if (TransactionMonitorService.isIdentifierReportingEnabled()) {
			ExitCallContext exitCall = getCurrentExitCall();
			if (exitCall != null) {
				exitCall.addBytesRead(bytes, extraBytes);
				readBytes += bytes;
				readBytesExtra += extraBytes;
				readCount += 1;
				// Unless TransactionMonitor.fallThrough is set, the attributed path ends here, so
				// a read is counted once, either as attributed or unattributed.
				if (!TransactionMonitor.fallThrough) {
					return;
				}
			}
			unattributedReadBytes += bytes;
			unattributedReadBytesExtra += extraBytes;

			unattributedReadCount += 1;
		}
	}

	/**
	 * Mirrors socketBytesRead for writes, including the fall-through handling and the identifier
	 * reporting check.
	 */
	public void socketBytesWritten(long bytes, long extraBytes) {
		if (TransactionMonitorService.isIdentifierReportingEnabled()) {
			ExitCallContext exitCall = getCurrentExitCall();
			if (exitCall != null) {
				exitCall.addBytesWritten(bytes, extraBytes);
				writtenBytes += bytes;
				writtenBytesExtra += extraBytes;
				writeCount += 1;
				if (!TransactionMonitor.fallThrough) {
					return;
				}
			}
			unattributedWrittenBytes += bytes;
			unattributedWrittenBytesExtra += extraBytes;

			unattributedWriteCount += 1;
		}
	}

	/**
	 * Totals combine both sides; for example, three reads during exit calls and two outside any
	 * exit call give a read count of five.
	 */
	public int getReadCount() {
		return this.readCount + this.unattributedReadCount;
	}

	public long getReadBytesTotal() {
		return this.readBytes + this.unattributedReadBytes;
	}

	public long getReadBytesExtra() {
		return this.readBytesExtra + this.unattributedReadBytesExtra;
	}

	public int getWriteCount() {
		return this.writeCount + this.unattributedWriteCount;
	}

	public long getWrittenBytesTotal() {
		return this.writtenBytes + this.unattributedWrittenBytes;
	}

	public long getWrittenBytesExtra() {
		return this.writtenBytesExtra + this.unattributedWrittenBytesExtra;
	}

	/**
	 * Returns the new depth, so a caller can see 1 for the outermost read and higher values for
	 * nested ones; endOfSocketRead returns 0 when the outermost one ends.
	 */
	public int startOfSocketRead() {
		int count = (this.readsInProgress + 1);
		this.readsInProgress = count;
		return count;
	}

	public int endOfSocketRead() {
		int count = (this.readsInProgress - 1);
		this.readsInProgress = count;
		return count;
	}

	public int startOfSocketWrite() {
		int count = (this.writesInProgress + 1);
		this.writesInProgress = count;
		return count;
	}

	public int endOfSocketWrite() {
		int count = (this.writesInProgress - 1);
		this.writesInProgress = count;
		return count;
	}

	/**
	 * Counts completed reads and writes of both kinds; bytes alone do not matter, so a call
	 * recording zero bytes still counts as activity.
	 */
	public boolean hasSocketActivity() {
		return this.readCount + this.unattributedReadCount + this.writeCount + this.unattributedWriteCount > 0;
	}

	/**
	 * Looks up the state for the metric set and creates it when missing, so the first value for a
	 * set always has a state to go into.
	 */
	public void recordMetric(boolean flag, boolean recordFlag,
			ExitPointMetricSet metricSet, long value) {
		MetricState state = this.metricStates.get(metricSet);
		// A state created with a different flag is flushed and replaced.
		if ((state != null) && (state.isFlagged() != flag)) {
			state.flush();
			state = null;
		}
		// Reached both for a new metric set and after a replacement; for example, a state made
		// with flag true and then called with flag false is flushed, dropped and rebuilt with
		// false before the value is recorded.
		if (state == null) {
			state = new MetricState(metricSet, flag);
			this.metricStates.put(metricSet, state);
		}
		state.record(value, recordFlag);
	}

	public void recordSegment(boolean flag, ExitCallMetrics metrics, long value,
			boolean recordFlag) {
		metrics.record(value, recordFlag);
	}

	/**
	 * Returns one ExitCallMetrics per segment id, creating and storing it on first request, so
	 * repeated calls with the same id share the same object.
	 */
	public ExitCallMetrics getSegment(long segmentId, boolean flag) {
		if (this.segmentsById == null) {
			this.segmentsById = new HashMap();
		}
		ExitCallMetrics metrics = this.segmentsById.get(segmentId);
		if (metrics == null) {
			metrics = new ExitCallMetrics();
			this.segmentsById.put(segmentId, metrics);
		}
		return metrics;
	}

	public boolean isReportable() {
		return true;
	}

	/**
	 * Adds the enabled and ready flags, the candidate when one exists and the creation stack when
	 * it was captured, on top of toString.
	 */
	public String toDebugString() {
		StringBuilder builder = new StringBuilder(toString());
		builder.append(
				String.format(this.strings[22], new Object[] { Boolean.toString(this.enabled), Boolean.toString(this.ready) }));
		if (this.snapshot != null) {
			builder.append(this.strings[21]).append(this.snapshot.toString());
		}
		if (this.stackTrace != null) {
			String trace = StackTraceCapture.formatStackTrace(this.stackTrace);
			builder.append(this.strings[23]).append(trace);
		}
		return builder.toString();
	}

	/**
	 * Flushes all MetricState entries, then the per-segment metrics when that map was ever
	 * created; the maps keep their entries after flushing.
	 */
	public void flushMetrics() {
		flushStates(this.metricStates.values());
		if (this.segmentsById != null) {
			flushStates(this.segmentsById.values());
		}
	}

	/**
	 * A null or empty list leaves records and the correlation header untouched; otherwise both are
	 * replaced from a header built out of the list.
	 */
	public void flushStates(ThreadSafeList correlation) {
		if (correlation == null || correlation.isEmpty()) {
			return;
		}
		// The same header object feeds both the parsed exit points and the stored header text, so
		// the two stay consistent.
		HeaderBuilder header = BTContextRegistry.headerOf(correlation);
		setRecords(ExitCalls.parseExitPoints(header));
		setCorrelationHeader(header.build());
	}

	/**
	 * Calls flush on each state in iteration order; when TransactionMonitor.fallThrough is set the
	 * loop stops after the first one.
	 */
	private void flushStates(Collection<? extends MetricState> states) {
		boolean fallThrough = TransactionMonitor.fallThrough;
		Iterator iterator = states.iterator();
		while (iterator.hasNext()) {
			MetricState state = (MetricState) iterator.next();
			state.flush();
			if (fallThrough) {
				break;
			}
		}
	}

	public boolean isFlagged() {
		return this.flagged;
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	public String getDbStatement() {
		return this.dbStatement;
	}

	public void setDbStatement(String dbStatement) {
		this.dbStatement = dbStatement;
	}

	public String getNextHop() {
		return this.nextHop;
	}

	public void setNextHop(String nextHop) {
		this.nextHop = nextHop;
	}

	@Override
	public void setProperties(List<TransactionProperty> properties) {
		this.context.setProperties(properties);
	}

	@Override
	public TransactionProperties getProperties() {
		return this.context.getProperties();
	}

	/**
	 * Parses text such as "a=1;b=2" into pairs; for "k = v; =x; y" only k with value v is kept,
	 * since a pair needs a name before its first '=' and spaces are trimmed.
	 */
	public void setProperties(String properties) {
		TransactionProperties parsed = new TransactionProperties();
		if (properties != null) {
			for (String pair : properties.split(";")) {
				int separator = pair.indexOf('=');
				// A positive index rejects both a missing '=' and an empty name; any later '='
				// stays in the value.
				if (separator > 0) {
					parsed.put(pair.substring(0, separator).trim(), pair.substring(separator + 1).trim());
				}
			}
		}
		// Null input still sets an empty property set, clearing any properties stored before.
		setProperties(parsed);
	}

	public boolean isOverflowed() {
		return this.overflowed;
	}

	public void setOverflowed(boolean overflowed) {
		this.overflowed = overflowed;
	}

	/**
	 * The explicit flag wins; when it is off, an entry-point context with records is treated as
	 * truncated when its last record has an exit status that ExitStatusChecks does not consider
	 * normal.
	 */
	public boolean isTruncated() {
		boolean result = this.truncated;
		if (!result) {
			ComponentEntry lastEntry;
			// Otherwise judged by the exit status of the last recorded entry.
			if ((this.entryPoint) && (this.records.size() >= 1)) {
				// Only the last record matters; earlier records with abnormal status do not make
				// the context truncated.
				lastEntry = this.records.get(this.records.size() - 1);
				if ((lastEntry != null) && (lastEntry.getExitStatus() != null)) {
					result = !ExitStatusChecks.isNormal(EnumUtils.valueOrDefault(lastEntry.getExitStatus(),
							lastEntry.getExitStatus()));
				}
			}
		}
		return result;
	}

	/**
	 * True only when there is an async context whose segment exists and is no longer active; no
	 * async context or no segment gives false.
	 */
	public boolean hasCompletedSegment() {
		boolean result = false;
		if (asyncContext() != null) {
			CorrelatedSegment segment = asyncContext().getSegment();
			result = (segment != null) && (!segment.isActive());
		}
		return result;
	}

	public void setTruncated(boolean truncated) {
		this.truncated = truncated;
	}

	public BusinessTransaction2 getBusinessTransaction() {
		return transaction;
	}

	public BusinessTransaction2 getLinkedTransaction() {
		return parentTransaction;
	}

	public String getBusinessTransactionDescription() {
		return transaction != null ? transaction.getName() + '[' + transaction.getId() + ']' : null;
	}

	public AsyncCorrelationContext getAsyncContext() {
		return asyncContext();
	}

	public AsyncCorrelationContext getCorrelationContext() {
		return asyncContext();
	}

	public String getCorrelationPath() {
		return correlationId;
	}

	public List<ComponentEntry> getComponentEntries() {
		return records;
	}

	public List<ComponentEntry> getComponents() {
		return records;
	}

	public List<ComponentEntry> getCallerChain() {
		return records;
	}

	public Candidate getCandidate() {
		return snapshot;
	}

	public Candidate getSnapshotCandidate() {
		return snapshot;
	}

	/**
	 * Either snapshot activity being requested or a forced snapshot makes the context a candidate.
	 */
	public boolean isSnapshotCandidate() {
		return snapshotActive || snapshotRequested;
	}

	public boolean isHotspotSnapshotRequested() {
		return snapshotRequested;
	}

	public boolean isCapturingSnapshot() {
		return snapshotRunning;
	}

	@Override
	public boolean isSnapshotting() {
		return snapshotRunning;
	}

	/**
	 * True when a candidate has been attached but no snapshot is currently running for this
	 * context.
	 */
	public boolean isSnapshotSkipped() {
		return snapshot != null && !snapshotRunning;
	}

	public void setSnapshotEnabled(boolean snapshotEnabled) {
		setSnapshotActive(snapshotEnabled);
	}

	public void setCaptureEnabled(boolean captureEnabled) {
		setSnapshotActive(captureEnabled);
	}

	public void setHotspotEnabled(boolean hotspotEnabled) {
		snapshotRequested = hotspotEnabled;
	}

	/**
	 * Turning deep dive on also asks for the debug flag, which is granted only when kernel
	 * debugging is on; turning deep dive off does not clear the debug flag.
	 */
	public void setDeepDiveEnabled(boolean deepDiveEnabled) {
		this.deepDiveEnabled = deepDiveEnabled;
		if (deepDiveEnabled) {
			enableDebugFlag();
		}
	}

	public boolean isSamplingRequested() {
		return deepDiveEnabled || snapshotRequested;
	}

	public boolean isVerbose() {
		return isDebugFlag();
	}

	public boolean isSuspended() {
		return !enabled;
	}

	public boolean isMeasured() {
		return collecting;
	}

	public long getContextKey() {
		return startTime;
	}

	public String getContextValue() {
		return correlationId;
	}

	public String getDebugInfo() {
		return toDebugString();
	}

	public EumRecorder getEumRecorder() {
		return eumContext;
	}

	/**
	 * Prefers the EUM recorder's guid and falls back to the guid set directly, so a later attached
	 * recorder hides setRequestGuid and setUeRequestGuid values.
	 */
	public String getRequestGuid() {
		return eumContext != null ? eumContext.getRequestGuid() : ueRequestGuid;
	}

	public void setUeRequestGuid(String ueRequestGuid) {
		this.ueRequestGuid = ueRequestGuid;
	}

	public void setUeClientId(String ueClientId) {
		this.ueClientId = ueClientId;
	}

	public void setUePageId(String uePageId) {
		this.uePageId = uePageId;
	}

	/**
	 * Generated as a random UUID on first call and then reused, so this, getGuid and getIdentifier
	 * all give the same value for the life of the context.
	 */
	public String getTransactionGuid() {
		if (transactionGuid == null) {
			transactionGuid = java.util.UUID.randomUUID().toString();
		}
		return transactionGuid;
	}

	public ExitCallMetrics getExitCallMetrics(long exitPointId, boolean async) {
		return getSegment(exitPointId, async);
	}

	public void recordExitCall(boolean flag, ExitCallMetrics metrics, long value, boolean error) {
		recordSegment(flag, metrics, value, error);
	}

	public int nextCallSequence() {
		return incrementCallSequence();
	}

	/**
	 * Joins the sequence prefix with the current call sequence; for example, a prefix of "2." and
	 * sequence 5 gives "2.5", and without a prefix the result is just "5".
	 */
	public String getSnapshotSequenceCounter() {
		String prefix = getSequencePrefix();
		return prefix != null ? prefix + getCallSequence() : String.valueOf(getCallSequence());
	}

	/**
	 * Lists one class.method string per captured frame, outermost order as captured; it is empty
	 * when no stack was captured.
	 */
	public List<String> getMethodsInStack() {
		List<String> methods = CollectionUtil.newList();
		if (stackTrace != null) {
			for (StackTraceElement element : stackTrace) {
				methods.add(element.getClassName() + '.' + element.getMethodName());
			}
		}
		return methods;
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	/**
	 * Turns an empty error list into null, so callers of getErrors must handle null where the base
	 * class gives an empty list.
	 */
	@Override
	public List<com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorInfo> getErrors() {
		List<com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorInfo> errors = super.getErrors();
		return errors.isEmpty() ? null : errors;
	}

	public boolean hasErrors() {
		return !super.getErrors().isEmpty();
	}

	public boolean isErrorReported() {
		return errorReported;
	}

	public void setErrorReported(boolean errorReported) {
		this.errorReported = errorReported;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public boolean hasCallGraph() {
		return callGraph != null;
	}

	public boolean isAsync() {
		return async;
	}

	public void setAsync(boolean async) {
		this.async = async;
	}

	public boolean isAsyncEnabled() {
		return async;
	}

	public boolean isAsyncEntry() {
		return async && entryPoint;
	}

	public boolean needsAsyncSnapshot() {
		return async && snapshotActive;
	}

	public boolean isCrossApp() {
		return remote;
	}

	public boolean isContinuing() {
		return continuation;
	}

	public void setContinuation(boolean continuation) {
		this.continuation = continuation;
	}

	public boolean isRecording() {
		return recording;
	}

	public void setRecording(boolean recording) {
		this.recording = recording;
	}

	public void markStarted() {
		setReady(true);
	}

	/**
	 * The end time is stamped only by the first done call; later calls, even after setDone(false),
	 * keep the first time.
	 */
	public void setDone(boolean done) {
		setClosed(done);
		if (done && endTime == null) {
			endTime = TimeUtil.now();
		}
	}

	public Long getEndTime() {
		return endTime;
	}

	/**
	 * Closing the context counts as completed even when the base class does not.
	 */
	@Override
	public boolean isCompleted() {
		return closed || super.isCompleted();
	}

	public void setEnd(boolean end) {
		this.end = end;
	}

	public TransactionContext2 getParentState() {
		return parent;
	}

	/**
	 * Unlike the other parent setters, a null parent here keeps the previous parent transaction.
	 */
	public void setParent(TransactionContext2 parent) {
		this.parent = parent;
		if (parent != null) {
			parentTransaction = parent.getTransaction();
		}
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getExitDetail() {
		return exitDetail;
	}

	public void setExitDetail(String exitDetail) {
		this.exitDetail = exitDetail;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public void setEntryDetail(String entryDetail) {
		this.entryDetail = entryDetail;
	}

	public void setEntryClassName(String entryClassName) {
		this.entryClassName = entryClassName;
	}

	public void setEntryMethodName(String entryMethodName) {
		this.entryMethodName = entryMethodName;
	}

	public void setCorrelationHeader(String correlationHeader) {
		this.correlationHeader = correlationHeader;
	}

	public void setHttpHeader(String httpHeader) {
		this.httpHeader = httpHeader;
	}

	public void setOriginSessionName(String originSessionName) {
		this.originSessionName = originSessionName;
	}

	public void setOriginSessionNameSuffix(String originSessionNameSuffix) {
		this.originSessionNameSuffix = originSessionNameSuffix;
	}

	/**
	 * Any non-null request marks the snapshot as propagated, but only a value parsing as true sets
	 * snapshotRequested; a false value never clears an earlier request.
	 */
	public void setOriginSnapshotRequest(String originSnapshotRequest) {
		this.originSnapshotRequest = originSnapshotRequest;
		if (Boolean.parseBoolean(originSnapshotRequest)) {
			snapshotRequested = true;
		}
	}

	public void setInterceptionSession(boolean interceptionSession) {
		this.interceptionSession = interceptionSession;
	}

	public void setParticipant(boolean participant) {
		this.participant = participant;
	}

	/**
	 * Keeps the latest id in its own field and also adds it to the set, so the set grows with
	 * every distinct endpoint seen.
	 */
	public void setServiceEndpointId(long serviceEndpointId) {
		this.serviceEndpointId = serviceEndpointId;
		serviceEndPoints.add(serviceEndpointId);
	}

	public String getName() {
		return getTransactionName();
	}

	public String getGuid() {
		return getTransactionGuid();
	}

	/**
	 * Gives -1 when the context has no thread, so callers can tell that case apart from any real
	 * thread id.
	 */
	public long getThreadId() {
		Thread owner = getThread();
		return owner != null ? owner.getId() : -1L;
	}

	public String getRequestKey() {
		return getTransactionKey();
	}

	public String getCorrelationKey() {
		return getTransactionKey();
	}

	public TransactionContext2 getTransactionInfo() {
		return this;
	}

	public long getTransactionId() {
		return transaction != null ? transaction.getId() : -1L;
	}

	public AsyncCorrelationContext getAsyncCorrelationContext() {
		return asyncContext();
	}

	public void setAsyncContext(AsyncCorrelationContext asyncContext) {
		exitCallContext = asyncContext;
	}

	public void setCorrelationContext(AsyncCorrelationContext correlationContext) {
		exitCallContext = correlationContext;
	}

	public void setCorrelationTag(String correlationTag) {
		this.correlationTag = correlationTag;
	}

	public void setCurrentExitCall(ExitCallContext exitCall) {
		setExitCall(exitCall);
	}

	public void onExitCallInvalidated() {
		setExitCall(null);
	}

	public EndpointInfo getEndpointInfo() {
		return getConfiguration();
	}

	public void setEndpointInfo(EndpointInfo endpointInfo) {
		setConfiguration(endpointInfo);
	}

	public void setTimeTracker(TimeTracker timeTracker) {
		setStateHolder(timeTracker);
	}

	public void setRequestGuid(String requestGuid) {
		ueRequestGuid = requestGuid;
	}

	public void setRequestInfo(TransactionContext3 requestInfo) {
		this.requestInfo = requestInfo;
	}

	public TransactionContext3 getServiceContext() {
		return requestInfo;
	}

	public TransactionContext3 getExtendedContext() {
		return requestInfo;
	}

	public void setSoapEndpoint(String soapEndpoint) {
		this.soapEndpoint = soapEndpoint;
	}

	public String getXbtId() {
		return xbtId;
	}

	public void setXbtId(String xbtId) {
		this.xbtId = xbtId;
	}

	public boolean isXbtIdSuppressed() {
		return !TransactionMonitorService.isCrossAppCorrelationEnabled();
	}

	public String getSequenceId() {
		return sequenceId;
	}

	public void setSequenceId(String sequenceId) {
		this.sequenceId = sequenceId;
	}

	public void setIncomingSequence(String incomingSequence) {
		this.incomingSequence = incomingSequence;
	}

	public void setExitCallSequence(String exitCallSequence) {
		setSequencePrefix(exitCallSequence);
	}

	public int getNextSequenceNumber() {
		return nextCallSequence();
	}

	public void setContinued(boolean continued) {
		setContinuation(continued);
	}

	public boolean isContinuation() {
		return isContinuing();
	}

	public void setAsyncTailEnabled(boolean asyncTailEnabled) {
		this.asyncTailEnabled = asyncTailEnabled;
	}

	public List<ComponentEntry> getEntryPoints() {
		return records;
	}

	public boolean hasUpstreamComponents() {
		return records != null && !records.isEmpty();
	}

	public List<String> getCallChain() {
		List<String> chain = CollectionUtil.newList();
		if (records != null) {
			for (ComponentEntry entry : records) {
				chain.add(entry.getComponentName());
			}
		}
		return chain;
	}

	public boolean isCorrelating() {
		return correlationId != null;
	}

	public boolean isDiagnosticEnabled() {
		return isDebugFlag();
	}

	public boolean isSnapshotInProgress() {
		return snapshotRunning;
	}

	public boolean isForcedSnapshot() {
		return snapshotRequested;
	}

	public boolean isSnapshotEligible() {
		return isSnapshotCandidate();
	}

	public boolean isSnapshotPropagated() {
		return originSnapshotRequest != null;
	}

	public boolean isSnapshotSequence() {
		return snapshotRunning && getSequencePrefix() != null;
	}

	public boolean isCollectCallDetails() {
		return collecting;
	}

	public boolean shouldReport(com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorInfo errorInfo) {
		return errorInfo != null && !errorReported;
	}

	/**
	 * Correlation headers are supported only while the context is enabled and not ignored.
	 */
	public boolean supportsCorrelationHeaders() {
		return enabled && !ignored;
	}

	public String getDescription() {
		return toString();
	}

	/**
	 * Created on first request from the start time, then the same clock is returned for the rest
	 * of the context's life.
	 */
	public Clock getClock() {
		if (clock == null) {
			clock = new Clock(startTime);
		}
		return clock;
	}

	public Candidate createCandidate(String policyName, String triggerInfo, SnapshotService snapshotService) {
		return createSnapshot(policyName, triggerInfo, snapshotService);
	}

	/**
	 * Exit calls are attached only when both the candidate and the exit call data exist.
	 */
	public Candidate createCandidate(String policyName, String triggerInfo, SnapshotService snapshotService,
			com.fenvetra.ee.agent.appagent.services.snapshot.ExitCallData exitCalls) {
		Candidate candidate = createCandidate(policyName, triggerInfo, snapshotService);
		if (candidate != null && exitCalls != null) {
			candidate.setExitCalls(exitCalls);
		}
		return candidate;
	}

	public void setCandidate(Candidate candidate) {
		setSnapshot(candidate);
	}

	public void setSnapshotting(boolean snapshotting) {
		setSnapshotActive(snapshotting);
	}

	public boolean hasPendingTrigger() {
		return isForcedSnapshot() || isInflightSlowSession();
	}

	public boolean isInflightSlowSession() {
		return inflightSessionInfo != null;
	}

	public String getInflightSessionInfo() {
		return inflightSessionInfo;
	}

	public void setHotspotCaptured(boolean hotspotCaptured) {
		this.hotspotCaptured = hotspotCaptured;
	}

	public void setSnapshotName(String snapshotName) {
		this.snapshotName = snapshotName;
	}

	public void setHotspotSettings(HotspotTracker hotspotTracker) {
		this.hotspotTracker = hotspotTracker;
	}

	public boolean hasSessionName() {
		return originSessionName != null;
	}

	/**
	 * The suffix is appended only when both parts exist; a missing name gives null and a missing
	 * suffix gives the name alone.
	 */
	public String getSessionName() {
		if (originSessionName == null || originSessionNameSuffix == null) {
			return originSessionName;
		}
		return originSessionName + originSessionNameSuffix;
	}

	public boolean hasError() {
		return error || hasErrors();
	}

	/**
	 * The last entry of the base class error list is taken as the current error; none gives null.
	 */
	public com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorInfo getErrorInfo() {
		List<com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorInfo> errors = super.getErrors();
		return errors.isEmpty() ? null : errors.get(errors.size() - 1);
	}

	public long getRequestSegmentId() {
		return id;
	}

	public TransactionEntryPointType getEntryPointType() {
		return transaction != null ? transaction.getEntryPointType() : null;
	}

	/**
	 * Builds a fresh name-to-value map each call; when two properties share a name, the later one
	 * wins.
	 */
	public Map<String, String> getBusinessData() {
		Map<String, String> data = new HashMap<String, String>();
		List<TransactionProperty> properties = getProperties();
		if (properties != null) {
			for (TransactionProperty property : properties) {
				data.put(property.getName(), property.getValue());
			}
		}
		return data;
	}

	public Map<String, Object> getCustomData() {
		return attributes;
	}

	public Object getCorrelationData() {
		return correlationHeader;
	}

	public String getStallInfo() {
		return stallInfo;
	}

	public void setStallReason(String stallReason) {
		this.stallInfo = stallReason;
	}

	public void setStallDetails(String stallDetails) {
		this.stallDetails = stallDetails;
	}

	public boolean hasCandidate() {
		return snapshot != null;
	}

	public boolean isBackground() {
		return transaction == null;
	}

	public boolean isExcludedFromMetrics() {
		return ignored;
	}

	public boolean isMetricsEnabled() {
		return transaction != null && !ignored;
	}

	public TransactionContext2 getEntryContext() {
		return this;
	}

	public TransactionContext3 getTransactionDataContext() {
		return requestInfo;
	}

	/**
	 * Falls back to the service-wide component id for a context without a transaction.
	 */
	public long getComponentId() {
		return transaction != null ? transaction.getComponentId() : TransactionMonitorService.getComponentId();
	}

	public BusinessTransaction2 getConfigContext() {
		return transaction;
	}

	public boolean isInvocation() {
		return entryPoint;
	}

	public Candidate getSnapshotRef() {
		return snapshot;
	}

	public Candidate getSnapshotData() {
		return snapshot;
	}

	public String getSnapshotTrigger() {
		return snapshot != null ? snapshot.getPolicy() : null;
	}

	public String getStall() {
		return stallInfo;
	}

	public String getErrorDetails() {
		com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorInfo errorInfo = getErrorInfo();
		return errorInfo != null ? errorInfo.getDetail() : null;
	}

	public void setErrorFlag(boolean error) {
		setError(error);
	}

	public boolean isSuppressed() {
		return ignored || !enabled;
	}

	public boolean isRestarted() {
		return continuation;
	}

	public int getTotalTxnCount() {
		return getExitCallCount();
	}

	public String getRequestId() {
		return getRequestGuid();
	}

	public ServiceEndPointSet getServiceEndPoints() {
		return serviceEndPoints;
	}

	public RequestContext getRequestContext() {
		return requestContext;
	}

	public AgentInfo getAgentInfo() {
		return AgentKernel.getInstance().getAgentInfo();
	}

	public String getDisplayName() {
		return transaction != null ? transaction.getDisplayName() : requestName;
	}

	/**
	 * Undoes the constructor's registration and stops snapshot activity if it is running; calling
	 * it twice asks the registry to unregister twice but does not end activity twice.
	 */
	public void release() {
		ServiceRegistry.getInstance().unregister(this);
		setSnapshotActive(false);
	}

	// First step of decoding the string table entries.
	private static char[] decodeChars(String encoded) {
		// Returns the input's characters unchanged, except that a one-character input has that
		// character altered first.
		char[] chars = encoded.toCharArray();
		int length = chars.length;
		if (length == 1) {
			chars[0] = ((char) (chars[0] ^ 0x2));
		}
		return chars;
	}

	// Second step: XOR with a repeating five-value key.
	private static String decodeString(char[] encodedChars) {
		// Changes the array in place, each character combined with a value picked by its index
		// modulo 5, then interns the result so equal entries share one String.
		int length = encodedChars.length;

		char[] chars = encodedChars;
		for (int i = 0; length > i; i++) {
			chars[i] = ((char) (char) (chars[i] ^ (char) (i % 5 == 0 ? 67 : i % 5 == 1 ? 25 : i % 5 == 2 ? 46
					: i % 5 == 3 ? 11 : 2)));
		}
		return new String(chars).intern();
	}

	/**
	 * Built once at class initialization; the numeric indexes used by log calls, toString,
	 * toDebugString and isTrackedByHeader refer to positions here, so reordering entries changes
	 * every message that uses them.
	 */
	private static final String[] strings = { decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")) };

	static {
		// Static initializers run in textual order, so this block runs after the table above;
		// idSource must be set here before any constructor runs, since each instance's id field
		// draws from it.
		LOG = Logger.getLogger(decodeString(decodeChars("")));
		idSource = new IdGenerator();

		// Read once for the whole class; if it is null at this point, no context will ever report
		// to a timer, which the constructor's null check allows.
		timerService = TransactionMonitorService.getInstance().getTimerService();
	}

	public TransactionMarkerStack getMarkerStack() {
		return markerStack;
	}

	public TransactionMarkerStack getExitCallState() {
		return markerStack;
	}

	public TransactionMarkerStack getDetails() {
		return markerStack;
	}

	public InterceptorTracker getInterceptorTracker() {
		return interceptorTracker;
	}

	public SnapshotState getSnapshotState() {
		return snapshotState;
	}

	public NameSuffix getSuffix() {
		return suffix;
	}

	/**
	 * Returns a new view each call; the view reads callStack when asked, so it reflects later
	 * setCallStack calls.
	 */
	public CallGraphConfig getConfig() {
		return new CallGraphConfig();
	}

	public BusinessTransactionContext getBusinessTransactionContext() {
		return transaction;
	}

	public ExitCallContext getExitContext() {
		return getCurrentExitCall();
	}

	public ExitCallContext getCallContext() {
		return getCurrentExitCall();
	}

	public ExitCallContext getCorrelationState() {
		return getCurrentExitCall();
	}

	public ExitCallContext getCorrelationSettings() {
		return getCurrentExitCall();
	}

	/**
	 * True only when there is a current exit call and that call is marked to correlate to an
	 * agent.
	 */
	public boolean getHeaderFlags() {
		ExitCallContext exitCall = getCurrentExitCall();
		return exitCall != null && exitCall.isCorrelateToAgent();
	}

	public boolean getCorrelationFlags() {
		return getHeaderFlags();
	}

	public Map<String, String> getDataCollector() {
		return collectedData;
	}

	/**
	 * Both this and getDataSegments lock on the map itself, so code writing through
	 * getDataCollector can synchronize on the same map to stay consistent with them.
	 */
	public boolean hasDataSegments() {
		synchronized (collectedData) {
			return !collectedData.isEmpty();
		}
	}

	/**
	 * Returns a one-element array holding a copy, so later changes to the collector do not show in
	 * the result.
	 */
	public Map[] getDataSegments() {
		synchronized (collectedData) {
			return new Map[] {new HashMap<String, String>(collectedData)};
		}
	}

	public List getSnapshotElements() {
		return snapshotElements;
	}

	public void setSnapshotElements(List snapshotElements) {
		this.snapshotElements = snapshotElements;
	}

	public List getSnapshotAttachments() {
		return snapshotAttachments;
	}

	/**
	 * A thrown exception marks the context as in error; a normal return never clears an earlier
	 * error.
	 */
	public void onMethodEnd(Object target, String className, String methodName, Object[] args, Throwable thrown,
			Object returnValue, int state) {
		if (thrown != null) {
			setError(true);
		}
		if (LOG.isTraceEnabled()) {
			LOG.trace(className + "." + methodName + " ended in " + this + (thrown != null ? " with " + thrown : ""));
		}
	}

	public void setParentContext(TransactionContext2 parentContext) {
		this.parent = parentContext;
	}

	public TransactionContext2 getParentContext() {
		return parent;
	}

	/**
	 * Reads the transaction directly, so this and getComponent require a context that has a
	 * transaction, unlike getComponentId.
	 */
	public ExitCallAggregator getExitCallRegistry() {
		return transaction.getExitCallRecorder();
	}

	public String getComponent() {
		return String.valueOf(transaction.getComponentId());
	}

	public ExitCallContext getActiveExitCall() {
		return getCurrentExitCall();
	}

	public String getIdentifier() {
		return getTransactionGuid();
	}

	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	public SnapshotLink getSnapshotLink() {
		return snapshotLink;
	}

	public BusinessTransaction2 getTimingContext() {
		return transaction;
	}

	public boolean isStalled() {
		return stallInfo != null;
	}

	@Override
	public boolean isLongRunning() {
		return isStalled();
	}

	/**
	 * Prefers the stall details and falls back to the stall reason, giving null when neither was
	 * set.
	 */
	public String getStallMessage() {
		return stallDetails != null ? stallDetails : stallInfo;
	}

	/**
	 * The interceptors that took part in this transaction; finishing flushes the transaction's metrics,
	 * ends its hotspot tracking and gives the number of calls it saw, or -1 when there was none.
	 */
	public final class InterceptorTracker {
		/**
		 * Guarded by the tracker's own monitor; each interceptor appears at most once.
		 */
		private final List<Object> interceptors = new java.util.ArrayList<Object>();

		/**
		 * Null is ignored and duplicates are detected with equals, a linear scan over the list.
		 */
		public synchronized void addInterceptor(Object interceptor) {
			if (interceptor != null && !interceptors.contains(interceptor)) {
				interceptors.add(interceptor);
			}
		}

		public int finish(TransactionContext2 context, ThreadContext threadContext) {
			synchronized (this) {
				// Only clearing the list is locked; flushing metrics and ending hotspot tracking
				// run outside the lock.
				interceptors.clear();
			}
			context.flushMetrics();
			HotspotTracker tracker = context.hotspotTracker;
			// A tracker that is missing or not initialized gives -1 without being asked to end the
			// transaction.
			if (tracker == null || !tracker.isInitialized()) {
				return -1;
			}
			return tracker.endTransaction();
		}
	}

	/**
	 * What the snapshot of this transaction left out.
	 */
	public final class SnapshotState {
		/**
		 * Records only that something was dropped by setting the outer truncated flag; no count is
		 * kept, so isTruncated reports true however many calls were dropped.
		 */
		public synchronized void incrementDroppedExitCalls() {
			truncated = true;
		}
	}

	/**
	 * Name and value pairs that are appended to this transaction's name.
	 */
	public final class NameSuffix {
		private final StringBuilder text = new StringBuilder();

		/**
		 * A null value adds nothing, and pairs after the first are separated by '&'; adding a then
		 * 1 and then b then 2 builds "a=1&b=2".
		 */
		public synchronized void add(String name, String value) {
			if (value == null) {
				return;
			}
			if (text.length() > 0) {
				text.append('&');
			}
			text.append(name).append('=').append(value);
		}

	}

	/**
	 * The call graph settings of this transaction.
	 */
	public final class CallGraphConfig {
		/**
		 * Uses the call stack root set on the context, or the first interceptor root when none was
		 * set.
		 */
		public RootNodeDescriptor getErrorCallGraphRoot() {
			return callStack != null ? callStack : RootNodeDescriptor.FIRST_INTERCEPTOR;
		}
	}

	/**
	 * The request that a transaction context serves: its id, its entry point and its URI.
	 */
	public final class RequestContext {
		/**
		 * Returns this context's generated id, the same value as getRequestSegmentId.
		 */
		public long getRequestId() {
			return id;
		}

		public BusinessTransaction2 getEntryPoint() {
			return transaction;
		}

		public String getRequestUri() {
			return uriTemplate;
		}
	}
}
