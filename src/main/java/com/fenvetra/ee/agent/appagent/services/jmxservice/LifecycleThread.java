package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.kernel.spi.JmxCollectorHook;
import com.fenvetra.ee.agent.appagent.kernel.spi.LifeCycleManager;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;

/**
 * While the agent is disabled for lack of memory, waits until the heap use falls below the notify ratio and
 * enables the agent again.
 */
class LifecycleThread extends Thread {

    private static final Logger LOG = Logger.getLogger(LifecycleThread.class.getName());
    static final long CHECK_INTERVAL_MILLIS = 10000L;

    private final MemoryUsageMonitor monitor;
    private final LifeCycleManager lifecycleManager;
    private volatile boolean finished;

    LifecycleThread(MemoryUsageMonitor monitor, LifeCycleManager lifecycleManager, JmxCollectorHook memoryProvider) {
        super("AgentMemoryRecoveryWatch");
        setDaemon(true);
        this.monitor = monitor;
        this.lifecycleManager = lifecycleManager;
    }

    void finish() {
        finished = true;
        interrupt();
    }

    @Override
    public void run() {
        try {
            while (!finished) {
                Thread.sleep(CHECK_INTERVAL_MILLIS);
                MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
                if (heap.getMax() > 0 && heap.getUsed() < heap.getMax() * monitor.getNotifyRatio()) {
                    LOG.info("Heap use back to " + heap.getUsed() * 100 / heap.getMax() + "%, enabling the agent");
                    synchronized (monitor) {
                        MemoryUsageMonitor.setAgentDisabled(monitor, false);
                        monitor.clearLifecycleThread(this);
                    }
                    lifecycleManager.enable();
                    return;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
