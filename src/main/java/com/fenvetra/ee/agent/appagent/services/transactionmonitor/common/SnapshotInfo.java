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

    public void setTransactionKey(String transactionKey) {
        this.transactionKey = transactionKey;
    }

    public void setSnapshotGuid(String snapshotGuid) {
        this.snapshotGuid = snapshotGuid;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public void setEntryPointName(String entryPointName) {
        this.entryPointName = entryPointName;
    }

    public void setRequestUri(String requestUri) {
        this.requestUri = requestUri;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public void setErrorDetails(String errorDetails) {
        this.errorDetails = errorDetails;
    }

    public void setExitCalls(Object exitCalls) {
        this.exitCalls = exitCalls;
    }

    public void setUserExperience(RequestUserExperience userExperience) {
        this.userExperience = userExperience;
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
