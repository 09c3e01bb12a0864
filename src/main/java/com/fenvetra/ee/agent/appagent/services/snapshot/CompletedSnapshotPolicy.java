package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.util.TimeUtil;

/**
 * A snapshot policy that has finished collecting, kept until its business transaction's policy changes.
 */
public class CompletedSnapshotPolicy {

    private final ActiveSnapshotPolicy policy;
    private final int depthLimitCount;
    private final long completedTime;

    public CompletedSnapshotPolicy(ActiveSnapshotPolicy policy, int depthLimitCount) {
        this.policy = policy;
        this.depthLimitCount = depthLimitCount;
        this.completedTime = TimeUtil.currentTimeMillis();
    }

    public ActiveSnapshotPolicy getPolicy() {
        return policy;
    }

    public int getDepthLimitCount() {
        return depthLimitCount;
    }

    public long getCompletedTime() {
        return completedTime;
    }

    @Override
    public String toString() {
        return policy + " completed, depth limit reached " + depthLimitCount + " times";
    }
}
