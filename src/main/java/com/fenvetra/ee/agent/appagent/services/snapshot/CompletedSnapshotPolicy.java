package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * A snapshot policy that has finished collecting, kept until its business transaction's policy changes.
 */
public class CompletedSnapshotPolicy {

    private final ActiveSnapshotPolicy policy;
    private final int depthLimitCount;

    public CompletedSnapshotPolicy(ActiveSnapshotPolicy policy, int depthLimitCount) {
        this.policy = policy;
        this.depthLimitCount = depthLimitCount;
    }

    @Override
    public String toString() {
        return policy + " completed, depth limit reached " + depthLimitCount + " times";
    }
}
