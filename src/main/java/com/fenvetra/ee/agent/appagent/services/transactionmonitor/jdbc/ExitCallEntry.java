package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.TimeUtil;

/**
 * One JDBC call in progress on a thread, typically the iteration of a result set: when it started,
 * how often it was called, how long it took and the snapshot exit call it belongs to.
 */
public class ExitCallEntry {
    private String entryClassName;
    private String counterName;
    private SnapshotExitCall exitCall;
    private long startTime;
    private long endTime;
    private int count;
    private int rowsCount;
    private int iterationTime;
    private boolean finished;
    private boolean reported;

    void reset() {
        entryClassName = null;
        counterName = null;
        exitCall = null;
        startTime = TimeUtil.now();
        endTime = 0;
        count = 0;
        rowsCount = 0;
        iterationTime = 0;
        finished = false;
        reported = false;
    }

    public void setEntryClassName(String entryClassName) {
        this.entryClassName = entryClassName;
    }

    public void setCounterName(String counterName) {
        this.counterName = counterName;
    }

    public void setExitCall(SnapshotExitCall exitCall) {
        this.exitCall = exitCall;
    }

    public SnapshotExitCall getExitCall() {
        return exitCall;
    }

    public SnapshotExitCall getSummaryExitCall() {
        return reported ? exitCall : null;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
        count++;
        rowsCount++;
    }

    public long getTimeTaken() {
        return (endTime > 0 ? endTime : TimeUtil.now()) - startTime;
    }

    public int getCount() {
        return count;
    }

    public int getRowsCount() {
        return rowsCount;
    }

    public void setIterationTime(int iterationTime) {
        this.iterationTime = iterationTime;
    }

    public int getIterationTime() {
        return iterationTime;
    }

    public void markFinished() {
        finished = true;
    }

    public boolean isReported() {
        return reported;
    }

    public void setReported(boolean reported) {
        this.reported = reported;
    }

    public String getToComponentId() {
        return exitCall == null ? null : exitCall.getToComponentId();
    }

    public String getExitPointName() {
        return counterName != null ? counterName : entryClassName;
    }

    public String getDetailString() {
        if (exitCall != null && exitCall.getDetailString() != null) {
            return exitCall.getDetailString();
        }
        return entryClassName + " " + counterName;
    }

    public String getSummary() {
        return getDetailString() + ": " + count + " calls, " + rowsCount + " rows, " + getTimeTaken() + " ms";
    }
}
