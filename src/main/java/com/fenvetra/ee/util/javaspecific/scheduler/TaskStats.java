package com.fenvetra.ee.util.javaspecific.scheduler;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

class TaskStats {
    private final ThreadMXBean threads = ManagementFactory.getThreadMXBean();
    private final ConcurrentMap<String, AtomicLong[]> totals = new ConcurrentHashMap<String, AtomicLong[]>();

    boolean isTracked(Runnable task) {
        return task != null;
    }

    long startTime() {
        return System.nanoTime();
    }

    long startCpuTime() {
        return threads.isCurrentThreadCpuTimeSupported() ? threads.getCurrentThreadCpuTime() : 0L;
    }

    void record(long startTime, long startCpuTime, Runnable task) {
        long elapsed = System.nanoTime() - startTime;
        long cpu = startCpuTime > 0L ? startCpuTime() - startCpuTime : 0L;
        String key = task.getClass().getName();
        AtomicLong[] entry = totals.get(key);
        if (entry == null) {
            totals.putIfAbsent(key, new AtomicLong[]{new AtomicLong(), new AtomicLong(), new AtomicLong()});
            entry = totals.get(key);
        }
        entry[0].incrementAndGet();
        entry[1].addAndGet(elapsed);
        entry[2].addAndGet(cpu);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (java.util.Map.Entry<String, AtomicLong[]> e : totals.entrySet()) {
            AtomicLong[] v = e.getValue();
            sb.append(e.getKey()).append(" runs=").append(v[0].get()).append(" nanos=").append(v[1].get())
                    .append(" cpuNanos=").append(v[2].get()).append('\n');
        }
        return sb.toString();
    }
}
