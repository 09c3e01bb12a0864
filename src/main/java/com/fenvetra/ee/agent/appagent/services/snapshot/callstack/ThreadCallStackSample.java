/*
 * Extends the base sample with the thread's lock state and timings taken from a ThreadInfo. Lock
 * name, owner and state are kept only when the thread has a lock owner and is BLOCKED, WAITING or
 * TIMED_WAITING, and isBlocked and isEquivalent then compare them. Blocked and waited times come
 * from the ThreadInfo when the capture mode is BLOCK_WAIT_CPU or BLOCK_WAIT, with the passed CPU
 * time used only for the former; otherwise all three are zero.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.lang.management.ThreadInfo;

public final class ThreadCallStackSample extends CallStackSample {
    private Thread.State threadState;
    private String lockName;
    private String lockOwner;


    public ThreadCallStackSample(long timestamp, StackTraceElement[] frames,
                                 SnapshotExitCall se3EntryPoint, ThreadInfo threadInfo,
                                 long cpuTime, Snapshot.CpuTimeCapture snapshotCpuTimeCapture) {
        // Passes UNSET_VALUE as the capture, so hasCpuCapture reports false.
        this(timestamp, frames, se3EntryPoint, threadInfo, UNSET_VALUE, cpuTime, snapshotCpuTimeCapture);
    }

    public ThreadCallStackSample(long timestamp, StackTraceElement[] frames,
                                 SnapshotExitCall se3EntryPoint, ThreadInfo threadInfo,
                                 long cpuCapture, long cpuTime, Snapshot.CpuTimeCapture snapshotCpuTimeCapture) {
        super(timestamp, frames, se3EntryPoint, cpuCapture);
        boolean _cs = AbstractCallStackSampler.shuttingDown;

        // A thread that is waiting but has a null owner name keeps no lock data and so reads as
        // not blocked.
        if (threadInfo != null
            && threadInfo.getLockOwnerName() != null
            && (threadInfo.getThreadState() == Thread.State.BLOCKED || threadInfo.getThreadState() == Thread.State.WAITING || threadInfo.getThreadState() == Thread.State.TIMED_WAITING)) {
            this.threadState = threadInfo.getThreadState();
            this.lockName = threadInfo.getLockName();
            this.lockOwner = threadInfo.getLockOwnerName();
            // While AbstractCallStackSampler.shuttingDown is set, the lock data is dropped again
            // and the timing branches fall through to all zeros.
            if (_cs) {
                threadState = null;
                lockName = null;
                lockOwner = null;
            }
        } else {
            this.threadState = null;
            this.lockName = null;
            this.lockOwner = null;
        }

        if (threadInfo != null && snapshotCpuTimeCapture == Snapshot.CpuTimeCapture.BLOCK_WAIT_CPU) {
            setTimes(threadInfo.getBlockedTime(), threadInfo.getWaitedTime(), cpuTime);
            if (!_cs) {
                // Returning here keeps setTimes(0, 0, 0) below from wiping the captured times.
                return;
            }
        }

        if (threadInfo != null && snapshotCpuTimeCapture == Snapshot.CpuTimeCapture.BLOCK_WAIT) {
            setTimes(threadInfo.getBlockedTime(), threadInfo.getWaitedTime(), 0);
            if (!_cs) {
                return;
            }
        }

        setTimes(0, 0, 0);
    }

    @Override
    public String getLockName() {
        return lockName;
    }

    @Override
    public String getLockOwner() {
        return lockOwner;
    }

    @Override
    public boolean isBlocked() {
        // Since only the three waiting states are ever stored, this is true exactly when lock data
        // was kept.
        return 
            threadState != null && threadState != Thread.State.RUNNABLE;
    }
}
