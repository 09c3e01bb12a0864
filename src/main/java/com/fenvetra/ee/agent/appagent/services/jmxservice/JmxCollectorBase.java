package com.fenvetra.ee.agent.appagent.services.jmxservice;

import java.lang.management.MemoryUsage;
import java.util.Map;

/**
 * Base of the JMX collectors: applying a configuration and collecting delegate to the collector's own steps, and
 * the memory status the kernel reads is the heap usage and the young and old collection counts.
 */
public abstract class JmxCollectorBase {

    public abstract void onConfigChange(Map<String, String> updated);

    public abstract void sample();

    public abstract MemoryUsage getHeapMemoryUsage();

    public abstract long getYoungCollectorValue();

    public abstract long getOldCollectorValue();

    public void applyConfig(Map<String, String> config) {
        onConfigChange(config);
    }

    public void collectMetrics() {
        sample();
    }

    public MemoryUsage getMemoryUsage() {
        return getHeapMemoryUsage();
    }

    public long getPrimaryCollectionCount() {
        return getYoungCollectorValue();
    }

    public long getSecondaryCollectionCount() {
        return getOldCollectorValue();
    }
}
