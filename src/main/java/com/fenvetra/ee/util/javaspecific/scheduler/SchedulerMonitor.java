package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.util.logging.AgentLogger;

class SchedulerMonitor implements Runnable {
    static final long INTERVAL_MILLIS = 5 * 60 * 1000L;

    private final ScheduledTask owner;
    private final AgentLogger logger;
    private final Thread thread;
    private volatile boolean stopped;

    SchedulerMonitor(ScheduledTask owner, AgentLogger logger) {
        this.owner = owner;
        this.logger = logger;
        this.thread = new Thread(this, "scheduler-monitor");
        this.thread.setDaemon(true);
        this.thread.start();
    }

    public void run() {
        while (!stopped) {
            try {
                Thread.sleep(INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
            if (!stopped && logger.isDebugEnabled()) {
                owner.startLogging();
            }
        }
    }

    void stop() {
        stopped = true;
        thread.interrupt();
    }
}
