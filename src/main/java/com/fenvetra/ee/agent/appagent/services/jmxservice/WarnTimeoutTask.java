package com.fenvetra.ee.agent.appagent.services.jmxservice;

/**
 * Runs a minute after the critical memory warning: takes the agent down until memory recovers.
 */
class WarnTimeoutTask implements Runnable {

    private final MemoryUsageMonitor monitor;

    WarnTimeoutTask(MemoryUsageMonitor monitor) {
        this.monitor = monitor;
    }

    public void run() {
        if (MemoryUsageMonitor.isAgentDisabled(monitor) && MemoryUsageMonitor.getLifecycleThread(monitor) == null) {
            monitor.startAgentLifecycle();
        }
    }
}
