package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastMethodInterceptor;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.atomic.AtomicLongArray;

public class CallTimingHook {
    private static final int MAX_IDS = 5000;

    private final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
    private final AtomicLongArray wallTimeById = new AtomicLongArray(MAX_IDS);
    private final AtomicLongArray cpuTimeById = new AtomicLongArray(MAX_IDS);
    private final AtomicLongArray callsByType = new AtomicLongArray(BaseMethodInterceptorDelegatorImpl.CallType.values().length);
    private final AtomicLongArray wallTimeByType = new AtomicLongArray(BaseMethodInterceptorDelegatorImpl.CallType.values().length);
    private volatile boolean active = true;

    public boolean isActive() {
        return active;
    }

    public boolean isActive(int fmid, IFastMethodInterceptor interceptor) {
        return active && interceptor != null && fmid >= 0 && fmid < MAX_IDS;
    }

    public long startTime() {
        return System.nanoTime();
    }

    public long startCpuTime() {
        return threadBean.isCurrentThreadCpuTimeSupported() ? threadBean.getCurrentThreadCpuTime() : 0L;
    }

    public void record(long startTime, long startCpuTime, BaseMethodInterceptorDelegatorImpl.CallType type) {
        int index = type.ordinal();
        callsByType.incrementAndGet(index);
        wallTimeByType.addAndGet(index, System.nanoTime() - startTime);
    }

    public void record(long startTime, long startCpuTime, int fmid, IFastMethodInterceptor interceptor,
                       BaseMethodInterceptorDelegatorImpl.CallType type) {
        long wall = System.nanoTime() - startTime;
        record(startTime, startCpuTime, type);
        if (fmid >= 0 && fmid < MAX_IDS) {
            wallTimeById.addAndGet(fmid, wall);
            if (startCpuTime != 0L) {
                cpuTimeById.addAndGet(fmid, startCpuTime() - startCpuTime);
            }
        }
    }
}
