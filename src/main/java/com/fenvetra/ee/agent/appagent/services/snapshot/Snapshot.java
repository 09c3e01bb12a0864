package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * Settings that a snapshot's call stack samples share.
 */
public final class Snapshot {

    /**
     * Which thread times the samples of a snapshot capture: none, block and wait times, or those and CPU time.
     */
    public enum CpuTimeCapture {
        NONE,
        BLOCK_WAIT,
        BLOCK_WAIT_CPU
    }

    private Snapshot() {
    }
}
