package com.fenvetra.ee.util.javaspecific;

import com.fenvetra.ee.util.spi.BlockTimeSample;
import com.fenvetra.ee.util.spi.TimeSource;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

public class SystemTimeSource implements TimeSource {
    private final long offsetMillis;

    public SystemTimeSource() {
        this(0L);
    }

    public SystemTimeSource(long offsetMillis) {
        this.offsetMillis = offsetMillis;
    }

    public long currentTime() {
        return System.currentTimeMillis() + offsetMillis;
    }

    public long getTime() {
        return currentTime();
    }

    public long currentTimeNanos() {
        return System.nanoTime();
    }

    public void recordBlockWait(long threadId, BlockTimeSample sample) {
        record(threadId, sample, false);
    }

    public void recordBlockWaitCpu(long threadId, BlockTimeSample sample) {
        record(threadId, sample, true);
    }

    private static void record(long threadId, BlockTimeSample sample, boolean withCpu) {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        ThreadInfo info = threads.getThreadInfo(threadId);
        if (info == null) {
            return;
        }
        long cpu = withCpu && threads.isThreadCpuTimeSupported() ? threads.getThreadCpuTime(threadId) : -1L;
        sample.setTimes(info.getBlockedTime(), info.getWaitedTime(), cpu);
    }
}
