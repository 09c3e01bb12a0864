package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class ThreadCallStackSampleTest {

    @Test
    void sampleWithoutThreadInfoHasNoBlockOrWaitTime() {
        StackTraceElement[] frames = { new StackTraceElement("app.Service", "load", null, -1) };
        for (Snapshot.CpuTimeCapture capture : new Snapshot.CpuTimeCapture[] {
                Snapshot.CpuTimeCapture.BLOCK_WAIT, Snapshot.CpuTimeCapture.BLOCK_WAIT_CPU }) {
            ThreadCallStackSample sample = new ThreadCallStackSample(1000L, frames, null, null, 5L, capture);

            assertFalse(sample.isBlocked());
            assertEquals(0, sample.getBlockTime());
            assertEquals(0, sample.getWaitTime());
        }
    }
}
