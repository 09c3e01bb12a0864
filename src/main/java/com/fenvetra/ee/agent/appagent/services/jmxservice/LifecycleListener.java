package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceLifecycleListener;

import java.util.Observable;
import java.util.Observer;

/**
 * Told when the agent is enabled again by other means: ends the memory monitor's wait for memory to recover.
 */
class LifecycleListener implements Observer, ServiceLifecycleListener {

    private final MemoryUsageMonitor monitor;

    LifecycleListener(MemoryUsageMonitor monitor) {
        this.monitor = monitor;
    }

    public void update(Observable o, Object enabled) {
        if (Boolean.TRUE.equals(enabled)) {
            synchronized (monitor) {
                LifecycleThread thread = MemoryUsageMonitor.getLifecycleThread(monitor);
                if (thread != null) {
                    thread.finish();
                    monitor.clearLifecycleThread(thread);
                }
                MemoryUsageMonitor.setAgentDisabled(monitor, false);
            }
        }
    }
}
