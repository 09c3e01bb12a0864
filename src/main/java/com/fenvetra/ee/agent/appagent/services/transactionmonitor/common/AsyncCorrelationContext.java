package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AsyncTimingContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ComponentEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CorrelatedSegment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.rest.controller.request.AsyncTransactionConfigs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The correlation that an asynchronous hand-off or a continuing transaction
 * carries from the thread that started it: the business transaction, the
 * component chain, the correlation path and the exit calls made so far.
 */
public class AsyncCorrelationContext extends ExitCallContext implements CallKey {
    private static final AtomicInteger transactionCounter = new AtomicInteger();

    public static final AsyncCorrelationContext INACTIVE = new AsyncCorrelationContext();
    public static final AsyncCorrelationContext UNTRACKED = new AsyncCorrelationContext();

    private final TransactionContext owner;
    private final boolean asyncTransaction;
    private final boolean snapshotRequested;
    private final int transactionNumber;
    private volatile String id;
    private volatile String transactionGuid;
    private volatile long businessTransactionId = -1L;
    private volatile String callKey;
    private volatile String correlationPath;
    private volatile String exitDetail;
    private volatile boolean errorReported;
    private volatile AsyncCorrelationContext parent;
    private volatile TransactionContext3 childContext;
    private volatile List<SnapshotExitCall> exitCalls = Collections.emptyList();
    private volatile Map<String, String> businessData;
    private final AsyncTimingContext timingContext = new AsyncTimingContext();
    private final CorrelatedSegment segment = new CorrelatedSegment();

    public AsyncCorrelationContext() {
        this(null, false, false, null);
    }

    public AsyncCorrelationContext(TransactionContext2 transaction, boolean asyncTransaction, boolean snapshotRequested,
                                   String id) {
        this((TransactionContext) transaction, asyncTransaction, snapshotRequested, id);
    }

    public AsyncCorrelationContext(TransactionContext transaction, long businessTransactionId, boolean asyncTransaction,
                                   String transactionGuid) {
        this(transaction, asyncTransaction, false, transactionGuid);
        this.businessTransactionId = businessTransactionId;
        this.transactionGuid = transactionGuid;
    }

    private AsyncCorrelationContext(TransactionContext owner, boolean asyncTransaction, boolean snapshotRequested,
                                    String id) {
        super();
        this.owner = owner;
        this.asyncTransaction = asyncTransaction;
        this.snapshotRequested = snapshotRequested;
        this.id = id;
        this.transactionNumber = transactionCounter.incrementAndGet();
    }

    private TransactionContext2 transaction() {
        return this.owner instanceof TransactionContext2 ? (TransactionContext2) this.owner : null;
    }

    /** @return the transaction this context belongs to, or null when it belongs to none */
    public TransactionContext2 getOwnerTransaction() {
        return transaction();
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Object getKey() {
        return this.id;
    }

    public String getName() {
        return this.id;
    }

    public String getTag() {
        return getCorrelationTag();
    }

    public List<ComponentEntry> getExitPoints() {
        return getComponentEntries();
    }

    public String getTransactionKey() {
        return this.id;
    }

    public String getTransactionId() {
        return this.transactionGuid != null ? this.transactionGuid : this.id;
    }

    public void setTransactionGuid(String transactionGuid) {
        this.transactionGuid = transactionGuid;
    }

    public String getRequestGuid() {
        return getTransactionId();
    }

    public int getTransactionNumber() {
        return this.transactionNumber;
    }

    public long getBusinessTransactionId() {
        return this.businessTransactionId;
    }

    public void setBusinessTransactionId(long businessTransactionId) {
        this.businessTransactionId = businessTransactionId;
    }

    public void setBusinessData(Map<String, String> businessData) {
        this.businessData = businessData;
    }

    public BusinessTransaction2 getBusinessTransaction() {
        TransactionContext2 transaction = transaction();
        return transaction != null ? transaction.getBusinessTransaction() : null;
    }

    public String getCallKey() {
        return this.callKey;
    }

    public void setCallKey(String callKey) {
        this.callKey = callKey;
    }

    public AsyncCorrelationContext getCallerContext() {
        return this.parent;
    }

    public void setParent(AsyncCorrelationContext parent) {
        this.parent = parent;
    }

    public TransactionContext3 getTransactionContext() {
        return this.childContext;
    }

    public void setChildContext(TransactionContext3 childContext) {
        this.childContext = childContext;
    }

    public List<ComponentEntry> getComponentEntries() {
        TransactionContext2 transaction = transaction();
        if (transaction != null && transaction.getComponentEntries() != null) {
            return transaction.getComponentEntries();
        }
        return this.parent != null ? this.parent.getComponentEntries() : new ArrayList<ComponentEntry>();
    }

    public String getCorrelationHeader() {
        return this.correlationPath != null ? this.correlationPath : this.id;
    }

    public String getCorrelationPath() {
        return this.correlationPath;
    }

    public void setCorrelationPath(String correlationPath) {
        this.correlationPath = correlationPath;
    }

    public String getCorrelationTag() {
        return this.parent != null ? this.parent.getId() : this.id;
    }

    public String getSequenceId() {
        return this.correlationPath != null ? this.correlationPath : String.valueOf(this.transactionNumber);
    }

    public String getSequence() {
        return String.valueOf(getSequenceNumber());
    }

    public String getXbtId() {
        return this.transactionGuid;
    }

    public String getDetail() {
        TransactionContext2 transaction = transaction();
        return transaction != null ? transaction.getDetail() : this.exitDetail;
    }

    public String getEntryDetail() {
        TransactionContext2 transaction = transaction();
        return transaction != null ? transaction.getDetail() : null;
    }

    public String getExitDetail() {
        return this.exitDetail;
    }

    public void setExitDetail(String exitDetail) {
        this.exitDetail = exitDetail;
    }

    public List<SnapshotExitCall> getExitCalls() {
        return this.exitCalls;
    }

    public void setExitCalls(List<SnapshotExitCall> exitCalls) {
        this.exitCalls = exitCalls != null ? exitCalls : Collections.<SnapshotExitCall>emptyList();
    }

    public SnapshotExitCall getSnapshotExitCall() {
        List<SnapshotExitCall> calls = this.exitCalls;
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    public int getSnapshotSequence() {
        return this.exitCalls.size();
    }

    public CorrelatedSegment getSegment() {
        return this.segment;
    }

    public AsyncTimingContext getTimingContext() {
        return this.timingContext;
    }

    public AsyncTransactionConfig getAsyncConfig() {
        TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
        AsyncTransactionConfigs configs = monitor != null ? monitor.getAsyncConfigs() : null;
        if (configs == null || configs.getAsyncTransactionConfigs() == null) {
            return null;
        }
        for (AsyncTransactionConfig config : configs.getAsyncTransactionConfigs()) {
            long[] ids = config.getBusinessTransactionIds();
            if (config.isEnabled() && ids != null) {
                for (long id : ids) {
                    if (id == this.businessTransactionId) {
                        return config;
                    }
                }
            }
        }
        return null;
    }

    public AsyncTransactionConfig getAsyncTransactionConfig() {
        return getAsyncConfig();
    }

    public boolean isAsync() {
        return this.asyncTransaction;
    }

    public boolean isAsyncTransaction() {
        return this.asyncTransaction;
    }

    public boolean isAsyncEnabled() {
        return this.asyncTransaction || getAsyncConfig() != null;
    }

    public boolean isSnapshotRequested() {
        return this.snapshotRequested;
    }

    public boolean isSnapshotEnabled() {
        return this.snapshotRequested || this.errorReported;
    }

    public boolean isCorrelationDisabled() {
        return this == INACTIVE || this == UNTRACKED;
    }

    public void setErrorReported(boolean errorReported) {
        this.errorReported = errorReported;
    }

    public boolean isFinished() {
        return isClosed();
    }

    public int getPendingCount() {
        TransactionContext3 child = this.childContext;
        return child != null ? Math.max(0, child.getCurrentValue()) : 0;
    }

    @Override
    public String toString() {
        return "AsyncCorrelationContext[id=" + this.id + ", bt=" + this.businessTransactionId + ", number="
                + this.transactionNumber + ", path=" + this.correlationPath + ", async=" + this.asyncTransaction + "]";
    }
}
