package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;

/**
 * What a snapshot reports about the request it captured: its business
 * transaction, timing, thread, trigger and outcome.
 */
public class SnapshotInfo {
    private final BusinessTransaction2 businessTransaction;
    private final String requestGuid;
    private final String trigger;
    private String transactionKey;
    private String snapshotGuid;
    private String policy;
    private long startTime;
    private Long endTime;
    private long elapsedTime;
    private String entryPointName;
    private String requestUri;
    private String threadId;
    private String threadName;
    private String errorDetails;
    private Object exitCalls;
    private RequestUserExperience userExperience = RequestUserExperience.NORMAL;
    private String description;

    public SnapshotInfo(BusinessTransaction2 businessTransaction, String requestGuid, String trigger) {
        this.businessTransaction = businessTransaction;
        this.requestGuid = requestGuid;
        this.trigger = trigger;
    }

    public BusinessTransaction2 getBusinessTransaction() {
        return this.businessTransaction;
    }

    public String getRequestGuid() {
        return this.requestGuid;
    }

    public String getTrigger() {
        return this.trigger;
    }

    public String getTransactionKey() {
        return this.transactionKey;
    }

    public void setTransactionKey(String transactionKey) {
        this.transactionKey = transactionKey;
    }

    public String getSnapshotGuid() {
        return this.snapshotGuid;
    }

    public void setSnapshotGuid(String snapshotGuid) {
        this.snapshotGuid = snapshotGuid;
    }

    public String getPolicy() {
        return this.policy;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return this.endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public long getElapsedTime() {
        return this.elapsedTime;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public String getEntryPointName() {
        return this.entryPointName;
    }

    public void setEntryPointName(String entryPointName) {
        this.entryPointName = entryPointName;
    }

    public String getRequestUri() {
        return this.requestUri;
    }

    public void setRequestUri(String requestUri) {
        this.requestUri = requestUri;
    }

    public String getThreadId() {
        return this.threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getThreadName() {
        return this.threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public String getErrorDetails() {
        return this.errorDetails;
    }

    public void setErrorDetails(String errorDetails) {
        this.errorDetails = errorDetails;
    }

    public Object getExitCalls() {
        return this.exitCalls;
    }

    public void setExitCalls(Object exitCalls) {
        this.exitCalls = exitCalls;
    }

    public RequestUserExperience getUserExperience() {
        return this.userExperience;
    }

    public void setUserExperience(RequestUserExperience userExperience) {
        this.userExperience = userExperience;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "snapshot " + this.snapshotGuid + " of " + this.businessTransaction + " (" + this.trigger + ", "
                + this.elapsedTime + " ms, " + this.userExperience + ")";
    }
}
