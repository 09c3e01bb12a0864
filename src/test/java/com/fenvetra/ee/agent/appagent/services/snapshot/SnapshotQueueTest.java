package com.fenvetra.ee.agent.appagent.services.snapshot;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SnapshotQueueTest {

    @Test
    void drainingAnEmptyQueueWithTheInheritedFlagSetGivesNothing() {
        boolean saved = DebugFlags.enabled;
        DebugFlags.enabled = true;
        try {
            assertEquals(0, new SnapshotQueue().drain(5).size());
        } finally {
            DebugFlags.enabled = saved;
        }
    }
}
