package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.util.javaspecific.CounterState;

/**
 * The snapshot limits in force before the run-time caches were reset; property changes that arrive meanwhile
 * are kept here, and all of them are put back when the reset ends.
 */
class ConfigOverrides {

    volatile int callStackLimit = SnapshotService3.callStackLimit;
    volatile int callStackCounter = SnapshotService3.callStackCounter.getValue();
    volatile int errorCounter = SnapshotService3.errorCounter.getValue();
    volatile int lowThreshold = SnapshotService3.lowThreshold;
    volatile int pendingLimit = SnapshotService3.pendingLimit;
    volatile int snapshotCapacity = SnapshotService3.snapshotCapacity;
    volatile int bufferSize = SnapshotService3.bufferSize;
    volatile int maxRetries = SnapshotService3.maxRetries;
    volatile int waitLimit = SnapshotService3.waitLimit;
    volatile int timeoutMs = SnapshotService3.timeoutMs;
    volatile int flushIntervalSeconds = SnapshotConfig2.flushIntervalSeconds;

    void restore() {
        SnapshotService3.callStackLimit = callStackLimit;
        SnapshotService3.callStackCounter = new CounterState(callStackCounter);
        SnapshotService3.errorCounter = new CounterState(errorCounter);
        SnapshotService3.lowThreshold = lowThreshold;
        SnapshotService3.pendingLimit = pendingLimit;
        SnapshotService3.snapshotCapacity = snapshotCapacity;
        SnapshotService3.bufferSize = bufferSize;
        SnapshotService3.maxRetries = maxRetries;
        SnapshotService3.waitLimit = waitLimit;
        SnapshotService3.timeoutMs = timeoutMs;
        SnapshotConfig2.flushIntervalSeconds = flushIntervalSeconds;
    }
}
