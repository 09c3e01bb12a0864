package com.fenvetra.ee.agent.appagent.services.snapshot;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SnapshotPolicyLimitsTest {

    @Test
    void activePolicyCollectsUpToItsSnapshotLimit() {
        ActiveSnapshotPolicy policy = new ActiveSnapshotPolicy(new SnapshotConfig(2, 5, 50, 10));

        assertTrue(policy.isCollecting());
        policy.recordSnapshot();
        assertTrue(policy.isCollecting());
        policy.recordSnapshot();
        assertFalse(policy.isCollecting());
    }

    @Test
    void activePolicyStopsWhenItsWindowIsOver() {
        assertFalse(new ActiveSnapshotPolicy(new SnapshotConfig(5, 0, 50, 10)).isCollecting());
    }

    @Test
    void rateLimiterReachesItsLimitAfterTooManyHitsUntilReset() {
        RateLimiter limiter = new RateLimiter(2, 10);

        limiter.recordHit();
        limiter.recordHit();
        assertFalse(limiter.isLimitReached());
        limiter.recordHit();
        assertTrue(limiter.isLimitReached());
        limiter.resetCounters();
        assertFalse(limiter.isLimitReached());
    }
}
