package com.fenvetra.ee.agent.appagent.services.jmxservice;

/**
 * CPU strategy for a JVM whose process CPU time is already scaled; {@link JvmMetricsCollector} reports that scaled
 * time through its own CPU metric, so this strategy reports nothing further.
 */
class ReflectiveCpuStrategy extends CpuStrategy {

    protected int processors() {
        return 1;
    }

    protected void report(int percent) {
    }
}
