package com.fenvetra.ee.agent.appagent.services.jmxservice;

/**
 * One fast memory sample of the memory usage monitor.
 */
class SampleTask implements Runnable {

    private final MemoryUsageMonitor monitor;

    SampleTask(MemoryUsageMonitor monitor) {
        this.monitor = monitor;
    }

    public void run() {
        monitor.sample();
    }
}
