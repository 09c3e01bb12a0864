package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;

/**
 * Drops the records of collected collections: those whose object the garbage collector reclaimed.
 */
class CleanupTask implements Runnable {

    private final MemoryObjectMonitor monitor;

    CleanupTask(MemoryObjectMonitor monitor, MemoryObjectMonitor owner) {
        this.monitor = monitor;
    }

    @SuppressWarnings("unchecked")
    public void run() {
        if (MemoryObjectMonitor.isStopped(monitor)) {
            return;
        }
        try {
            for (Object key : MemoryObjectMonitor.getRecordsById(monitor).keySnapshot()) {
                Long id = (Long) key;
                MonitoredObject record = monitor.findRecord(id.longValue());
                if (record != null && record.getObject() == null) {
                    MemoryObjectMonitor.removeRecordFor(monitor, record.getDataType(), id);
                }
            }
        } catch (Throwable t) {
            MemoryObjectMonitor.getLogger().warn("Memory record cleanup failed", t);
        }
    }
}
