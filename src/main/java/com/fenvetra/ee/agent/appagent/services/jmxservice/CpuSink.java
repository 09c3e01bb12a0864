package com.fenvetra.ee.agent.appagent.services.jmxservice;

import java.lang.management.GarbageCollectorMXBean;

/**
 * The garbage collectors whose collection counts the agent reports. The JVM CPU reading and the logs directory that
 * the JMX service hands in have no reader in the agent, so they are not kept.
 */
public class CpuSink {

    private volatile GarbageCollectorMXBean youngCollector;
    private volatile GarbageCollectorMXBean oldCollector;

    public CpuSink(String logsDir) {
    }

    public void record(int cpu) {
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
