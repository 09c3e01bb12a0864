package com.fenvetra.ee.agent.appagent.services;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HitRatioTrackerTest {

    @Test
    void onlyOftenHitKeysAreOverThreshold() {
        HitRatioTracker tracker = new HitRatioTracker();
        for (int i = 0; i < 200; i++) {
            tracker.recordTotal(1);
            tracker.recordTotal(2);
            tracker.recordHit(2);
            if (i < 10) {
                tracker.recordHit(1);
            }
        }
        assertFalse(tracker.isOverThreshold(1));
        assertTrue(tracker.isOverThreshold(2));
    }
}
