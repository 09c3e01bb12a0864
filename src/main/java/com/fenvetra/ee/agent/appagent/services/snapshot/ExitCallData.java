package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The exit calls that a snapshot collects, with the count of calls dropped once it overflowed.
 */
public class ExitCallData extends AbstractList<SnapshotExitCall> {

    private final List<SnapshotExitCall> exitCalls = new ArrayList<SnapshotExitCall>();
    private final Map<SnapshotExitCall, Integer> stackFrameCounts = new IdentityHashMap<SnapshotExitCall, Integer>();
    private boolean overflow;
    private int overflowCount;

    public synchronized boolean add(SnapshotExitCall exitCall) {
        return exitCall != null && exitCalls.add(exitCall);
    }

    public synchronized SnapshotExitCall get(int index) {
        return exitCalls.get(index);
    }

    public synchronized void add(SnapshotExitCall exitCall, int stackFrameCount) {
        if (exitCall != null) {
            exitCalls.add(exitCall);
            stackFrameCounts.put(exitCall, stackFrameCount);
        }
    }

    public synchronized void addAll(Map<String, Map<String, SnapshotExitCall>> callsByType) {
        if (callsByType == null) {
            return;
        }
        for (Map<String, SnapshotExitCall> calls : callsByType.values()) {
            if (calls != null) {
                for (SnapshotExitCall exitCall : calls.values()) {
                    add(exitCall);
                }
            }
        }
    }

    public synchronized void addAll(ExitCallData other) {
        if (other != null && other != this) {
            for (SnapshotExitCall exitCall : other.getExitCalls()) {
                add(exitCall);
            }
            overflow |= other.isOverflow();
            overflowCount += other.getOverflowCount();
        }
    }

    public synchronized SnapshotExitCall[] getExitCalls() {
        return exitCalls.toArray(new SnapshotExitCall[exitCalls.size()]);
    }

    public synchronized List<SnapshotExitCall> getSnapshotExitCalls() {
        return new ArrayList<SnapshotExitCall>(exitCalls);
    }

    public synchronized boolean isTruncated() {
        return overflow;
    }

    public synchronized String getTruncationMessage() {
        return overflow ? overflowCount + " exit calls were not recorded" : null;
    }

    public synchronized int size() {
        return exitCalls.size();
    }

    public synchronized void clear() {
        exitCalls.clear();
        stackFrameCounts.clear();
        overflow = false;
        overflowCount = 0;
    }

    public synchronized boolean isOverflow() {
        return overflow;
    }

    public synchronized void setOverflow(boolean overflow) {
        this.overflow = overflow;
    }

    public synchronized void recordOverflow() {
        overflowCount++;
    }

    public synchronized int getOverflowCount() {
        return overflowCount;
    }
}
