package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.snapshot.Candidate;
import com.fenvetra.ee.agent.appagent.services.snapshot.ExitCallData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncCorrelationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The context that exit calls attach to: the exit call in progress, the call
 * sequence, the exit calls and errors recorded so far and the properties of
 * the work being done. A thread without a business transaction has one of its
 * own; a business transaction's context extends it.
 */
public class TransactionContext {
    public static volatile int maxExitCalls = 500;

    private ExitCallContext exitCall;
    private final List<ExitCallContext> asyncExitCalls = new ArrayList<ExitCallContext>();
    private final ExitCallData exitCalls = new ExitCallData();
    private final List<ErrorInfo> errors = new ArrayList<ErrorInfo>();
    private TransactionProperties properties = new TransactionProperties();
    private int callSequence;
    private int exitCallCount;
    private boolean limitWarningLogged;
    private boolean completed;
    private String sequencePrefix;
    private final java.util.Map<String, String> correlations = new java.util.HashMap<String, String>();

    public ExitCallContext getExitCall() {
        return exitCall;
    }

    public void setExitCall(ExitCallContext exitCall) {
        this.exitCall = exitCall;
    }

    public ExitCallContext getExitCallContext() {
        return exitCall;
    }

    public void setExitCallContext(ExitCallContext exitCall) {
        this.exitCall = exitCall;
    }

    public ExitCallContext getCurrentExitCall() {
        return exitCall;
    }

    public Instrumentation getInstrumentation() {
        return AgentKernel.getInstance().getInstrumentation();
    }

    public void addExitCallContext(ExitCallContext callContext) {
        asyncExitCalls.add(callContext);
    }

    public void removeExitCall(String identifier) {
        Iterator<ExitCallContext> it = asyncExitCalls.iterator();
        while (it.hasNext()) {
            ExitCallContext call = it.next();
            if (identifier != null && identifier.equals(call.getIdentifier())) {
                it.remove();
            }
        }
    }

    public void clearCurrentState() {
        exitCall = null;
    }

    public int getCallSequence() {
        return callSequence;
    }

    public void setCallSequence(int callSequence) {
        this.callSequence = callSequence;
    }

    public int incrementCallSequence() {
        return ++callSequence;
    }

    public int incrementExitCallSequence() {
        return incrementCallSequence();
    }

    public int getExitCallSequence() {
        return callSequence;
    }

    public int getSequenceCounter() {
        return callSequence;
    }

    public int getSequenceNumber() {
        return callSequence;
    }

    public String getSequencePrefix() {
        return sequencePrefix;
    }

    public void setSequencePrefix(String sequencePrefix) {
        this.sequencePrefix = sequencePrefix;
    }

    public SnapshotExitCall createExitCall(boolean record) {
        SnapshotExitCall call = new SnapshotExitCall();
        if (record) {
            addExitCall(call);
        }
        return call;
    }

    public void addExitCall(SnapshotExitCall call) {
        if (!isExitCallLimitReached()) {
            exitCalls.add(call);
        }
    }

    public void registerCorrelation(String correlation, String correlationId) {
        if (correlationId != null) {
            correlations.put(correlationId, correlation);
        }
    }

    public String getCorrelation(String correlationId) {
        return correlations.get(correlationId);
    }

    public Candidate getSnapshot() {
        return null;
    }

    public void addSnapshotExitCall(SnapshotExitCall call) {
        addExitCall(call);
    }

    public ExitCallData getExitCalls() {
        return exitCalls;
    }

    public List<SnapshotExitCall> getPendingExitCalls() {
        return exitCalls;
    }

    public void setExitCalls(List<SnapshotExitCall> calls) {
        exitCalls.clear();
        if (calls != null) {
            for (SnapshotExitCall call : calls) {
                exitCalls.add(call);
            }
        }
    }

    public void onExitCallAdded() {
        exitCallCount++;
    }

    public void onExitCallRecorded() {
        exitCallCount++;
    }

    public int getExitCallCount() {
        return exitCallCount;
    }

    public boolean isExitCallLimitReached() {
        return exitCalls.size() >= maxExitCalls;
    }

    public boolean isLimitWarningLogged() {
        return limitWarningLogged;
    }

    public void setLimitWarningLogged(boolean limitWarningLogged) {
        this.limitWarningLogged = limitWarningLogged;
    }

    public void countExitCall(boolean error, TransactionContext2 transaction) {
        if (transaction != null && transaction != this) {
            transaction.countExitCall(error, null);
        }
    }

    public void onCallCompleted(boolean error, TransactionContext2 transaction) {
        exitCall = null;
        countExitCall(error, transaction);
    }

    public void addError(ErrorInfo errorInfo) {
        if (errorInfo != null) {
            errors.add(errorInfo);
        }
    }

    public void recordError(ErrorInfo errorInfo) {
        addError(errorInfo);
    }

    public List<ErrorInfo> getErrors() {
        return errors;
    }

    public boolean isIgnoringCallDetails() {
        return isExitCallLimitReached();
    }

    public boolean isLongRunning() {
        return false;
    }

    public boolean isSnapshotting() {
        return false;
    }

    public boolean isSnapshotEnabled() {
        return isSnapshotting();
    }

    public BusinessTransaction2 getBusinessTransaction() {
        return null;
    }

    public BusinessTransaction2 getLinkedTransaction() {
        return null;
    }

    public BusinessTransaction2 getTransaction() {
        return getBusinessTransaction();
    }

    public long getId() {
        BusinessTransaction2 transaction = getBusinessTransaction();
        return transaction != null ? transaction.getId() : 0L;
    }

    public String getGuid() {
        return null;
    }

    public TransactionConfig getTransactionConfig() {
        return null;
    }

    public ExitCallInfo getExitCallInfo() {
        return exitCall != null ? exitCall.getExitCallInfo() : null;
    }

    public int getSegmentIndex() {
        return callSequence;
    }

    public TransactionContext getStatus() {
        return this;
    }

    public boolean isActive() {
        return !completed;
    }

    public void startExitCall() {
        incrementCallSequence();
    }

    public boolean isCompleted() {
        return completed;
    }

    public TransactionProperties getProperties() {
        return properties;
    }

    public void setProperties(List<TransactionProperty> properties) {
        this.properties = properties instanceof TransactionProperties ? (TransactionProperties) properties
                : new TransactionProperties(properties);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[exitCall=" + exitCall + ", sequence=" + callSequence + ", exitCalls="
                + exitCalls.size() + "]";
    }
}
