package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EventContext;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Runs the sampling tasks that sample at a fixed interval together, from one scheduled job.
 */
public class CallStackRegistry implements Runnable {

    private static final Logger LOG = Logger.getLogger(CallStackRegistry.class);

    private static volatile boolean enabled = true;

    private final Set<CallStackSamplingTask> tasks = new CopyOnWriteArraySet<CallStackSamplingTask>();
    private ScheduledTask scheduledTask;
    private EventContext scheduler;
    private long interval;
    private volatile long lastRun;

    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    public synchronized void register(CallStackSamplingTask task, EventContext scheduler, long interval) {
        tasks.add(task);
        if (scheduledTask == null) {
            this.scheduler = scheduler;
            this.interval = interval;
            this.lastRun = TimeUtil.now();
            scheduledTask = scheduler.scheduleAtFixedRate(this, interval, interval, AgentTimeUnit.MILLISECONDS);
        }
    }

    public synchronized void unregister(CallStackSamplingTask task, EventContext scheduler) {
        tasks.remove(task);
        if (tasks.isEmpty() && scheduledTask != null && this.scheduler == scheduler) {
            scheduledTask.cancel(false);
            scheduledTask = null;
        }
    }

    public synchronized long nextDelay() {
        if (scheduledTask == null) {
            return interval;
        }
        return Math.max(0L, lastRun + interval - TimeUtil.now());
    }

    public int size() {
        return tasks.size();
    }

    public void run() {
        lastRun = TimeUtil.now();
        if (!enabled) {
            return;
        }
        for (CallStackSamplingTask task : tasks) {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOG.error(e.toString(), e);
            }
        }
    }
}
