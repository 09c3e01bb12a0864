package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

/**
 * Reports the memory metrics of the monitored objects every period.
 */
class PeriodicReportTask implements Runnable {

    private final MemoryObjectMonitor monitor;

    PeriodicReportTask(MemoryObjectMonitor monitor, MemoryObjectMonitor owner) {
        this.monitor = monitor;
    }

    public void run() {
        if (MemoryObjectMonitor.isStopped(monitor)) {
            return;
        }
        try {
            monitor.reportMemoryMetrics();
        } catch (Throwable t) {
            MemoryObjectMonitor.getLogger().warn("Memory metrics report failed", t);
        }
    }
}
