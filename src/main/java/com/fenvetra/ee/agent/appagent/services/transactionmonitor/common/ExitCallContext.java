package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.snapshot.Candidate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDefinition;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CorrelationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.util.ExitCallTypes;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExitCallContext extends CorrelationContext implements ExitCall {
    private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();

    private final ExitCallInterceptor interceptor;
    private final AbstractExitPointInterceptor exitPointInterceptor;
    private final long startNanos;
    private final long startCpuNanos;
    private final long startUserNanos;
    private final long startAllocated;
    private final long ownerThreadId;
    private final TransactionContext2 transaction;
    private long endNanos = -1L;
    private long cpuTime;
    private long userCpuTime;
    private long allocationDelta;
    private long heapUsage;
    private boolean closed;

    private BackendInfo backend;
    private ExitCallInfo exitCallInfo;
    private ExitCallData exitCallData;
    private BackendDefinition backendDefinition;
    private BackendDefinition matchedRule;
    private long ruleId = -1L;
    private String component;
    private Map<String, String> details;
    private String alias;
    private String toComponentId;
    private String detail;
    private String backendName;
    private String destinationName;
    private String transportUrl;
    private String correlation;
    private int sequenceNumber;
    private short hotspotIndex = -1;
    private long bytesRead;
    private long bytesWritten;
    private List<SnapshotExitCall> nestedAsyncCalls;
    private boolean customActivity;
    private boolean snapshotStarted;
    private boolean unresolved;
    private boolean stateCaptured;
    private boolean capturedOnEnd;
    private String stallReason;
    private String stallDetails;

    public ExitCallContext(ExitCallInterceptor interceptor) {
        this(interceptor, null);
    }

    public ExitCallContext(AbstractExitPointInterceptor interceptor) {
        this(null, interceptor);
    }

    protected ExitCallContext() {
        this(null, null);
    }

    private ExitCallContext(ExitCallInterceptor interceptor, AbstractExitPointInterceptor exitPointInterceptor) {
        this.interceptor = interceptor;
        this.exitPointInterceptor = exitPointInterceptor;
        this.ownerThreadId = Thread.currentThread().getId();
        TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
        this.transaction = monitor != null ? monitor.getCurrentTransaction() : null;
        this.startCpuNanos = cpuNanos();
        this.startUserNanos = userNanos();
        this.startAllocated = allocatedBytes();
        this.startNanos = System.nanoTime();
    }

    private static long cpuNanos() {
        return THREADS.isCurrentThreadCpuTimeSupported() ? THREADS.getCurrentThreadCpuTime() : -1L;
    }

    private static long userNanos() {
        return THREADS.isCurrentThreadCpuTimeSupported() ? THREADS.getCurrentThreadUserTime() : -1L;
    }

    private static long allocatedBytes() {
        if (THREADS instanceof com.sun.management.ThreadMXBean) {
            com.sun.management.ThreadMXBean threads = (com.sun.management.ThreadMXBean) THREADS;
            if (threads.isThreadAllocatedMemorySupported() && threads.isThreadAllocatedMemoryEnabled()) {
                return threads.getThreadAllocatedBytes(Thread.currentThread().getId());
            }
        }
        return -1L;
    }

    public void stop() {
        if (this.endNanos >= 0L) {
            return;
        }
        this.endNanos = System.nanoTime();
        if (Thread.currentThread().getId() == this.ownerThreadId) {
            long cpu = cpuNanos();
            if (cpu >= 0L && this.startCpuNanos >= 0L) {
                this.cpuTime = (cpu - this.startCpuNanos) / 1000000L;
                long user = userNanos();
                this.userCpuTime = (user - this.startUserNanos) / 1000000L;
            }
            long allocated = allocatedBytes();
            if (allocated >= 0L && this.startAllocated >= 0L) {
                this.allocationDelta = allocated - this.startAllocated;
            }
        }
        this.heapUsage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed();
    }

    public void end() {
        stop();
        this.closed = true;
    }

    public boolean isClosed() {
        return this.closed;
    }

    public boolean isAbandoned() {
        return this.closed && !this.stateCaptured && this.exitCallData == null;
    }

    public boolean isOwnedBy(Object owner) {
        return owner != null && (owner == this || owner == this.interceptor || owner == this.exitPointInterceptor);
    }

    public boolean matches(Object invokedObject) {
        return invokedObject != null && !this.closed && Thread.currentThread().getId() == this.ownerThreadId;
    }

    private long elapsedNanos() {
        long end = this.endNanos >= 0L ? this.endNanos : System.nanoTime();
        return end - this.startNanos;
    }

    public long getElapsedTime() {
        return elapsedNanos() / 1000000L;
    }

    public int getElapsedMillis() {
        return (int) getElapsedTime();
    }

    public int getTimeTaken() {
        return getElapsedMillis();
    }

    public int getTimeTakenInMs() {
        return getElapsedMillis();
    }

    public long getCpuTime() {
        return this.cpuTime;
    }

    public long getUserCpuTime() {
        return this.userCpuTime;
    }

    public long getSystemCpuTime() {
        return Math.max(0L, this.cpuTime - this.userCpuTime);
    }

    public long getAllocationDelta() {
        return this.allocationDelta;
    }

    public long getHeapUsage() {
        return this.heapUsage;
    }

    public void addBytesRead(long bytes, long extraBytes) {
        this.bytesRead += bytes + extraBytes;
    }

    public void addBytesWritten(long bytes, long extraBytes) {
        this.bytesWritten += bytes + extraBytes;
    }

    public TransactionExitPointType getExitPointType() {
        if (this.interceptor != null) {
            return this.interceptor.getExitPointType();
        }
        return this.exitPointInterceptor != null ? this.exitPointInterceptor.getExitPointType() : null;
    }

    public TransactionExitPointType getType() {
        return getExitPointType();
    }

    public String getExitPointName() {
        if (this.interceptor != null) {
            return this.interceptor.getExitPointName();
        }
        return this.exitPointInterceptor != null ? this.exitPointInterceptor.getExitPointName() : null;
    }

    public String getExitName() {
        return this.interceptor != null ? this.interceptor.getName() : getExitPointName();
    }

    public String describeTarget() {
        if (this.backendName != null) {
            return this.backendName;
        }
        if (this.destinationName != null) {
            return this.destinationName;
        }
        return this.transportUrl;
    }

    public String getDisplayName() {
        if (this.exitCallInfo != null && this.exitCallInfo.getDisplayName() != null) {
            return this.exitCallInfo.getDisplayName();
        }
        return describeTarget();
    }

    public String getErrorContext() {
        return describeTarget();
    }

    public String getErrorSource() {
        return getExitName();
    }

    public boolean isCacheExit() {
        return getExitPointType() == TransactionExitPointType.CACHE;
    }

    public BackendInfo getBackend() {
        return this.backend;
    }

    public void setBackend(BackendInfo backend) {
        this.backend = backend;
        if (backend != null && backend.getComponentId() != null) {
            this.toComponentId = String.valueOf(backend.getComponentId());
        }
    }

    public void setBackend(ExitCallInfo exitCallInfo) {
        this.exitCallInfo = exitCallInfo;
    }

    public String getBackendId() {
        return this.backend != null && this.backend.getId() != null ? String.valueOf(this.backend.getId()) : null;
    }

    public String getNodeName() {
        return this.backend != null ? this.backend.getComponentName() : null;
    }

    public Map<String, String> getBackendProperties() {
        if (this.exitCallInfo != null) {
            return this.exitCallInfo.getIdentifyingProperties();
        }
        return this.details != null ? this.details : new HashMap<String, String>();
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public void setDetails(Map<String, String> details) {
        this.details = details;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public boolean isCorrelationDisabled() {
        BackendDefinition rule = this.matchedRule != null ? this.matchedRule : this.backendDefinition;
        return rule != null && !rule.g();
    }

    public BackendDefinition getBackendDefinition() {
        return this.backendDefinition;
    }

    public void setBackendDefinition(BackendDefinition backendDefinition) {
        this.backendDefinition = backendDefinition;
    }

    public BackendDefinition getMatchedRule() {
        return this.matchedRule;
    }

    public void setMatchedRule(BackendDefinition matchedRule) {
        this.matchedRule = matchedRule;
    }

    public void setRuleId(long ruleId) {
        this.ruleId = ruleId;
    }

    public ExitCallInfo getExitCallInfo() {
        return this.exitCallInfo;
    }

    public void setExitCallInfo(ExitCallInfo exitCallInfo) {
        this.exitCallInfo = exitCallInfo;
    }

    public ExitCallData getExitCallData() {
        return this.exitCallData;
    }

    public void setExitCallData(ExitCallData exitCallData) {
        this.exitCallData = exitCallData;
    }

    public void setCallData(ExitCallData exitCallData) {
        this.exitCallData = exitCallData;
    }

    public Object getData() {
        return this.exitCallData;
    }

    public String getToComponentId() {
        return this.toComponentId;
    }

    public void setToComponentId(String toComponentId) {
        this.toComponentId = toComponentId;
    }

    public String getResolvedComponentId() {
        return this.unresolved ? null : this.toComponentId;
    }

    public String getDefaultComponentId() {
        if (this.component != null) {
            return this.component;
        }
        return this.alias != null ? this.alias : getExitPointName();
    }

    public String getDetailString() {
        return this.detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setBackendName(String backendName) {
        this.backendName = backendName;
    }

    public void setDestinationName(String destinationName) {
        this.destinationName = destinationName;
    }

    public void setTransportUrl(String transportUrl) {
        this.transportUrl = transportUrl;
    }

    public String getIdentifier() {
        if (this.toComponentId != null) {
            return this.toComponentId;
        }
        return describeTarget();
    }

    public boolean isCorrelateToAgent() {
        return !this.unresolved && this.toComponentId != null;
    }

    public String getCorrelation() {
        return this.correlation;
    }

    public void setSequenceCounter(String correlation) {
        this.correlation = correlation;
    }

    public String getUniqueCallId() {
        return this.correlation;
    }

    public int getSequenceNumber() {
        return this.sequenceNumber;
    }

    public void setSequence(int sequence) {
        this.sequenceNumber = sequence;
    }

    public void setCallSequence(int sequence) {
        this.sequenceNumber = sequence;
    }

    public void setHotspotIndex(short hotspotIndex) {
        this.hotspotIndex = hotspotIndex;
    }

    public List<SnapshotExitCall> getNestedAsyncCalls() {
        return this.nestedAsyncCalls;
    }

    public boolean hasCallDetails() {
        return this.detail != null || this.backend != null || this.exitCallInfo != null;
    }

    public boolean isCustomActivity() {
        return this.customActivity;
    }

    public void setCustomActivity(boolean customActivity) {
        this.customActivity = customActivity;
    }

    public boolean isCollectionLimited() {
        return !this.customActivity;
    }

    public boolean isExcludedFromSnapshot() {
        return this.customActivity;
    }

    public boolean isForceCapture() {
        return this.capturedOnEnd && this.correlation != null;
    }

    public boolean isNested() {
        return this.nestedAsyncCalls != null && !this.nestedAsyncCalls.isEmpty();
    }

    public boolean isReportable() {
        return !this.unresolved && (this.toComponentId != null || this.backend != null || this.exitCallInfo != null);
    }

    public boolean isSlowCallOnly() {
        return this.unresolved;
    }

    public boolean isSnapshotStarted() {
        return this.snapshotStarted;
    }

    public void setSnapshotStarted(boolean snapshotStarted) {
        this.snapshotStarted = snapshotStarted;
    }

    public void setUnresolved(boolean unresolved) {
        this.unresolved = unresolved;
    }

    public boolean isStateCaptured() {
        return this.stateCaptured;
    }

    public void setStateCaptured(boolean stateCaptured) {
        this.stateCaptured = stateCaptured;
    }

    public void setCapturedOnEnd(boolean capturedOnEnd) {
        this.capturedOnEnd = capturedOnEnd;
    }

    public TransactionContext2 getEntryContext() {
        return this.transaction;
    }

    public Candidate getCandidate() {
        return this.transaction != null ? this.transaction.getSnapshotCandidate() : null;
    }

    public Object getSnapshotData() {
        Candidate candidate = getCandidate();
        return candidate != null ? candidate.getSnapshotData() : null;
    }

    public boolean isProtected() {
        TransactionExitPointType type = getExitPointType();
        return type != null && ExitCallTypes.isHighVolume(type);
    }

    public boolean isSync() {
        return Thread.currentThread().getId() == this.ownerThreadId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[type=" + getExitPointType() + ", to=" + this.toComponentId
                + ", backend=" + this.backend + ", target=" + describeTarget() + ", rule=" + this.ruleId
                + ", elapsed=" + getElapsedTime() + "ms, read=" + this.bytesRead + ", written=" + this.bytesWritten
                + ", closed=" + this.closed + (this.stallReason != null ? ", stalled: " + this.stallReason : "")
                + (this.stallDetails != null ? " " + this.stallDetails : "") + "]";
    }
}
