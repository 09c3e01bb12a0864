package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.util.TimeUtil;

/**
 * A snapshot policy of a business transaction that is collecting: a number of snapshots within a
 * number of minutes after its slow or error threshold was crossed.
 */
public class ActiveSnapshotPolicy implements TriggerState {

    private final SnapshotConfig config;
    private final long startTime;
    private int collectedCount;

    public ActiveSnapshotPolicy(SnapshotConfig config) {
        this.config = config;
        this.startTime = TimeUtil.currentTimeMillis();
    }

    public synchronized boolean isCollecting() {
        return collectedCount < getSnapshotLimit()
                && TimeUtil.currentTimeMillis() - startTime < getDurationMinutes() * 60000L;
    }

    public synchronized void recordSnapshot() {
        collectedCount++;
    }

    public synchronized int getCollectedCount() {
        return collectedCount;
    }

    public int getSnapshotLimit() {
        return config.getMaxCalls();
    }

    public int getDurationMinutes() {
        return config.getWindowMinutes();
    }

    public int getSlowThreshold() {
        return config.getStackDepth();
    }

    public int getErrorThreshold() {
        return config.getSnapshotSize();
    }

    public SnapshotPolicy getPolicy() {
        return SnapshotPolicy.SLA_FAILURE;
    }

    public String getDescription() {
        return SnapshotReason.describe(getSnapshotLimit(), getDurationMinutes(), getSlowThreshold(), getErrorThreshold(), getCollectedCount());
    }

    @Override
    public String toString() {
        return getDescription();
    }
}
