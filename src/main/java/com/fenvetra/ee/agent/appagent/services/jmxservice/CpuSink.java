package com.fenvetra.ee.agent.appagent.services.jmxservice;

import java.lang.management.GarbageCollectorMXBean;

/**
 * Latest JVM CPU reading and the garbage collectors whose collection times the agent reports.
 */
public class CpuSink {

    private final String logsDir;
    private volatile int lastCpu = -1;
    private volatile GarbageCollectorMXBean youngCollector;
    private volatile GarbageCollectorMXBean oldCollector;

    public CpuSink(String logsDir) {
        this.logsDir = logsDir;
    }

    public String getLogsDir() {
        return logsDir;
    }

    public void record(int cpu) {
        lastCpu = cpu;
    }

    public void setYoungCollector(GarbageCollectorMXBean collector) {
        this.youngCollector = collector;
    }

    public void setOldCollector(GarbageCollectorMXBean collector) {
        this.oldCollector = collector;
    }

    public long getYoungCollectorValue() {
        GarbageCollectorMXBean collector = youngCollector;
        return collector == null ? -1L : collector.getCollectionCount();
    }

    public long getOldCollectorValue() {
        GarbageCollectorMXBean collector = oldCollector;
        return collector == null ? -1L : collector.getCollectionCount();
    }
}
