package com.fenvetra.ee.util.spi;


public interface Scheduler extends EventContext, TaskExecutor {
    ScheduledTask schedule(Runnable task);

    ScheduledTask scheduleOnce(Runnable task, long delay, AgentTimeUnit unit);

    ScheduledTask scheduleRepeating(Runnable task, long initialDelay, long period, AgentTimeUnit unit);

    ScheduledTask schedulePeriodic(Runnable task, long initialDelay, long period, AgentTimeUnit unit);

    ScheduledTask schedulePeriodically(Runnable task, long initialDelay, long period, AgentTimeUnit unit);

    void purge();

    void shutdown();
}
