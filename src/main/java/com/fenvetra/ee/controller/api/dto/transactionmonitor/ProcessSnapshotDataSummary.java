package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class ProcessSnapshotDataSummary implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private long snapshotRequestID;
    private String summary;
    private String requestGUID;
    private long applicationComponentId;
    private long applicationComponentNodeId;
    private int applicationId;
    private boolean hasDeepDiveData;
    private int timeTakenInMilliSecs;
    private long serverStartTime;
    private long localStartTime;

    public long getSnapshotRequestID() {
        return this.snapshotRequestID;
    }

    public void setSnapshotRequestID(long snapshotRequestID) {
        this.snapshotRequestID = snapshotRequestID;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getRequestGUID() {
        return this.requestGUID;
    }

    public void setRequestGUID(String requestGUID) {
        this.requestGUID = requestGUID;
    }

    public long getApplicationComponentId() {
        return this.applicationComponentId;
    }

    public void setApplicationComponentId(long applicationComponentId) {
        this.applicationComponentId = applicationComponentId;
    }

    public void setApplicationComponentNodeId(long applicationComponentNodeId) {
        this.applicationComponentNodeId = applicationComponentNodeId;
    }

    public void setApplicationId(int applicationId) {
        this.applicationId = applicationId;
    }

    public void setHasDeepDiveData(boolean hasDeepDiveData) {
        this.hasDeepDiveData = hasDeepDiveData;
    }

    public int getTimeTakenInMilliSecs() {
        return this.timeTakenInMilliSecs;
    }

    public void setTimeTakenInMilliSecs(int timeTakenInMilliSecs) {
        this.timeTakenInMilliSecs = timeTakenInMilliSecs;
    }

    public void setServerStartTime(long serverStartTime) {
        this.serverStartTime = serverStartTime;
    }

    public void setLocalStartTime(long localStartTime) {
        this.localStartTime = localStartTime;
    }
}
