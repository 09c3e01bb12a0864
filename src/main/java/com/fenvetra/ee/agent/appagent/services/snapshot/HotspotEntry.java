package com.fenvetra.ee.agent.appagent.services.snapshot;

import java.util.Map;
import java.util.TreeMap;

/**
 * One instrumented hotspot method: the node indexes it was seen under, its call counts and its samples.
 */
public class HotspotEntry {

    public static int dualRecord;

    public final String className;
    public final String methodName;
    public volatile long id;

    private final SnapshotManager2 manager;
    private final Map<Long, Long> counts = new TreeMap<Long, Long>();
    private volatile int callSite;
    private long callCount;
    private long sampleCount;
    private long cpuTime;
    private long wallClockTime;
    private volatile boolean marked;

    public HotspotEntry(String className, String methodName, SnapshotManager2 manager) {
        this.className = className;
        this.methodName = methodName;
        this.manager = manager;
    }

    public synchronized void record(int index) {
        if (id == 0L) {
            id = index;
        }
        Long key = Long.valueOf(index);
        Long count = counts.get(key);
        counts.put(key, count == null ? 1L : count + 1L);
    }

    public synchronized void addCount(int count) {
        callCount += count;
    }

    public synchronized Map<Long, Long> getCounts() {
        return new TreeMap<Long, Long>(counts);
    }

    public void setCallSite(int callSite) {
        this.callSite = callSite;
    }

    public synchronized boolean recordSample(long cpu, long wallClock) {
        sampleCount++;
        boolean changed = cpu > 0L || wallClock > 0L;
        cpuTime += cpu;
        wallClockTime += wallClock;
        return changed;
    }

    public synchronized boolean checkThreshold(int threshold) {
        if (callCount + sampleCount < threshold) {
            return false;
        }
        callCount = 0L;
        sampleCount = 0L;
        marked = true;
        return true;
    }

    public boolean isMarked() {
        return marked;
    }

    @Override
    public String toString() {
        return className + "." + methodName + "#" + id;
    }
}
