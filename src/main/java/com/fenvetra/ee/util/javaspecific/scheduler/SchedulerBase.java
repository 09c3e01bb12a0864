package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

public abstract class SchedulerBase implements Scheduler {
    protected volatile AgentLogger logger;
    protected final ScheduledExecutorService executor;
    private final ConcurrentMap<Runnable, TaskHandle> handles = new ConcurrentHashMap<Runnable, TaskHandle>();

    SchedulerBase(ScheduledExecutorService executor, AgentLogger logger) {
        this.executor = executor;
        this.logger = logger;
    }

    public static Scheduler create(String threadName, int poolSize, AgentLogger logger) {
        return new com.fenvetra.ee.util.javaspecific.scheduler.ScheduledTask(new ScheduledExecutor(threadName, poolSize), logger);
    }

    protected abstract TaskStats getStats();

    private Runnable wrap(Runnable task) {
        return new LoggingRunnable(this, logger, task, null);
    }

    private TaskHandle register(Runnable task, TaskHandle handle, ScheduledFuture<?> future) {
        handle.setFuture(future);
        if (task != null) {
            handles.put(task, handle);
        }
        return handle;
    }

    public ScheduledTask schedule(Runnable task) {
        return schedule(task, 0L, AgentTimeUnit.MILLISECONDS);
    }

    public ScheduledTask schedule(Runnable task, long delay, AgentTimeUnit unit) {
        TaskHandle handle = new TaskHandle(this, task, wrap(task));
        return register(task, handle, executor.schedule(handle, delay, unit.toTimeUnit()));
    }

    public ScheduledTask schedule(Callable<?> task, long delay, AgentTimeUnit unit) {
        TaskHandle handle = new TaskHandle(this, null, null);
        return register(null, handle, executor.schedule(task, delay, unit.toTimeUnit()));
    }

    public ScheduledTask schedule(Runnable task, long initialDelay, long period, AgentTimeUnit unit) {
        return scheduleAtFixedRate(task, initialDelay, period, unit);
    }

    public ScheduledTask submit(Runnable task, long delay, AgentTimeUnit unit) {
        return schedule(task, delay, unit);
    }

    public ScheduledTask scheduleOnce(Runnable task, long delay, AgentTimeUnit unit) {
        return schedule(task, delay, unit);
    }

    public ScheduledTask scheduleAtFixedRate(Runnable task, long initialDelay, long period, AgentTimeUnit unit) {
        TaskHandle handle = new TaskHandle(this, task, wrap(task));
        return register(task, handle, executor.scheduleAtFixedRate(handle, initialDelay, period, unit.toTimeUnit()));
    }

    public ScheduledTask scheduleWithFixedDelay(Runnable task, long initialDelay, long delay, AgentTimeUnit unit) {
        TaskHandle handle = new TaskHandle(this, task, wrap(task));
        return register(task, handle, executor.scheduleWithFixedDelay(handle, initialDelay, delay, unit.toTimeUnit()));
    }

    public ScheduledTask scheduleRepeating(Runnable task, long initialDelay, long period, AgentTimeUnit unit) {
        return scheduleAtFixedRate(task, initialDelay, period, unit);
    }

    public ScheduledTask schedulePeriodic(Runnable task, long initialDelay, long period, AgentTimeUnit unit) {
        return scheduleAtFixedRate(task, initialDelay, period, unit);
    }

    public ScheduledTask schedulePeriodically(Runnable task, long initialDelay, long period, AgentTimeUnit unit) {
        return scheduleAtFixedRate(task, initialDelay, period, unit);
    }

    public boolean remove(Runnable task) {
        TaskHandle handle = handles.remove(task);
        return handle != null && handle.cancel(false);
    }

    public boolean cancel(Runnable task) {
        return remove(task);
    }

    void finished(Runnable task, TaskHandle handle) {
        if (task != null) {
            handles.remove(task, handle);
        }
    }

    void dispatch(Runnable step) {
        if (executor instanceof ScheduledExecutor) {
            ((ScheduledExecutor) executor).dispatch(step);
        } else {
            step.run();
        }
    }

    public void purge() {
        for (TaskHandle handle : handles.values()) {
            if (handle.isDone()) {
                finished(handle.getTask(), handle);
            }
        }
        if (executor instanceof ScheduledExecutor) {
            ((ScheduledExecutor) executor).purge();
        }
    }

    public void shutdown() {
        executor.shutdown();
        handles.clear();
    }
}
