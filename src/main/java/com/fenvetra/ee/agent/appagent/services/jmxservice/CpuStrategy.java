package com.fenvetra.ee.agent.appagent.services.jmxservice;

/**
 * Turns successive (uptime, process CPU time) readings into a CPU usage percentage.
 */
abstract class CpuStrategy {

    private long lastUptimeMillis = -1;
    private long lastCpuNanos = -1;

    void update(long uptimeMillis, long cpuNanos) {
        if (lastUptimeMillis >= 0 && uptimeMillis > lastUptimeMillis && cpuNanos >= lastCpuNanos) {
            long elapsedNanos = (uptimeMillis - lastUptimeMillis) * 1000000L;
            report((int) Math.min(100L, (cpuNanos - lastCpuNanos) * 100L / (elapsedNanos * processors())));
        }
        lastUptimeMillis = uptimeMillis;
        lastCpuNanos = cpuNanos;
    }

    protected abstract int processors();

    protected abstract void report(int percent);
}
