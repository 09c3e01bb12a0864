package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * What a snapshot segment records about the transaction it was taken in: the
 * business transaction, the request and segment ids, the thread, timing, user
 * experience and the data collected on the way.
 */
public class SnapshotTransactionContext {

    private final BusinessTransaction2 transaction;
    private final String requestGuid;
    private final String requestSegmentId;

    private TransactionEntryPointType entryPointType;
    private long localStartTime;
    private String threadId;
    private String threadName;
    private RequestUserExperience userExperience;
    private boolean forcedSnapshot;
    private Map<?, ?> customData = Collections.emptyMap();
    private Map<?, ?> businessData = Collections.emptyMap();
    private Object correlationData;
    private List<?> transactionContexts = Collections.emptyList();

    public SnapshotTransactionContext(BusinessTransaction2 transaction, String requestGuid, String requestSegmentId) {
        this.transaction = transaction;
        this.requestGuid = requestGuid;
        this.requestSegmentId = requestSegmentId;
    }

    public SnapshotTransactionContext(BusinessTransaction2 transaction, String requestGuid, long requestSegmentId) {
        this(transaction, requestGuid, Long.toString(requestSegmentId));
    }

    public String getRequestGuid() {
        return requestGuid;
    }

    public void setEntryPointType(TransactionEntryPointType entryPointType) {
        this.entryPointType = entryPointType;
    }

    public void setLocalStartTime(long localStartTime) {
        this.localStartTime = localStartTime;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public RequestUserExperience getUserExperience() {
        return userExperience;
    }

    /** A stalled experience is kept once set. */
    public void setUserExperience(RequestUserExperience userExperience) {
        if (this.userExperience == RequestUserExperience.STALL && userExperience != null) {
            return;
        }
        this.userExperience = userExperience;
    }

    public void setForcedSnapshot(boolean forcedSnapshot) {
        this.forcedSnapshot = forcedSnapshot;
    }

    public void setCustomData(Map<?, ?> customData) {
        this.customData = customData != null ? customData : Collections.emptyMap();
    }

    public void setBusinessData(Map<?, ?> businessData) {
        this.businessData = businessData != null ? businessData : Collections.emptyMap();
    }

    public void setCorrelationData(Object correlationData) {
        this.correlationData = correlationData;
    }

    public void setTransactionContexts(List<?> transactionContexts) {
        this.transactionContexts = transactionContexts != null ? transactionContexts : Collections.emptyList();
    }

    public String toString() {
        return "SnapshotTransactionContext[transaction=" + transaction + ", requestGuid=" + requestGuid
                + ", segment=" + requestSegmentId + ", thread=" + threadName + ", experience=" + userExperience + "]";
    }
}
