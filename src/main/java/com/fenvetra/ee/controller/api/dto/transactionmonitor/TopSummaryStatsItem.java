package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionFlowItemIdentifier;

public class TopSummaryStatsItem implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private int rollupType;
    private long startTime;
    private long fromComponentId;
    private TransactionFlowItemIdentifier toIdentifier;
    private String[] snapshotIds;
    private int type;
    private String detailString;
    private int count;
    private int minTime;
    private int maxTime;
    private long totalTime;

    public int getRollupType() {
        return this.rollupType;
    }

    public void setRollupType(int rollupType) {
        this.rollupType = rollupType;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getFromComponentId() {
        return this.fromComponentId;
    }

    public void setFromComponentId(long fromComponentId) {
        this.fromComponentId = fromComponentId;
    }

    public TransactionFlowItemIdentifier getToIdentifier() {
        return this.toIdentifier;
    }

    public void setToIdentifier(TransactionFlowItemIdentifier toIdentifier) {
        this.toIdentifier = toIdentifier;
    }

    public String[] getSnapshotIds() {
        return this.snapshotIds;
    }

    public void setSnapshotIds(String[] snapshotIds) {
        this.snapshotIds = snapshotIds;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setDetailString(String detailString) {
        this.detailString = detailString;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setMinTime(int minTime) {
        this.minTime = minTime;
    }

    public void setMaxTime(int maxTime) {
        this.maxTime = maxTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }
}
