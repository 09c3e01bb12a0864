package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import java.util.EnumMap;
import java.util.Map;

/**
 * Counts how the samples of one sampling task went: taken, dropped and why, and the intervals it ran at.
 */
public class SamplingQualityTracker implements CallStackSampler.QualityTracker {

    private final Map<SnapshotDropReason, Integer> drops =
            new EnumMap<SnapshotDropReason, Integer>(SnapshotDropReason.class);
    private int successCount;
    private int activations;
    private int deactivations;
    private long lastInterval;
    private long maxInterval;
    private boolean sessionActive;

    public synchronized void recordDrop(SnapshotDropReason reason) {
        Integer count = drops.get(reason);
        drops.put(reason, count == null ? 1 : count + 1);
    }

    public synchronized void recordSuccess() {
        successCount++;
    }

    public synchronized void recordInterval(long interval, boolean sessionActive) {
        this.lastInterval = interval;
        this.maxInterval = Math.max(this.maxInterval, interval);
        this.sessionActive = sessionActive;
    }

    public synchronized void recordActivation() {
        activations++;
    }

    public synchronized void recordDeactivation() {
        deactivations++;
    }

    public synchronized boolean hasIssues() {
        int dropped = getDropCount();
        return dropped > 0 && dropped >= successCount;
    }

    public synchronized int getDropCount() {
        int total = 0;
        for (Integer count : drops.values()) {
            total += count;
        }
        return total;
    }

    @Override
    public synchronized String toString() {
        return "samples=" + successCount + ", drops=" + drops + ", interval=" + lastInterval + "/" + maxInterval
                + ", activations=" + activations + "/" + deactivations + ", session=" + sessionActive;
    }
}
