package com.fenvetra.ee.util.spi;

import java.util.concurrent.Callable;

public interface EventContext {
    ScheduledTask schedule(Runnable task, long delay, AgentTimeUnit unit);

    ScheduledTask schedule(Callable<?> task, long delay, AgentTimeUnit unit);

    ScheduledTask schedule(Runnable task, long initialDelay, long period, AgentTimeUnit unit);

    ScheduledTask submit(Runnable task, long delay, AgentTimeUnit unit);

    ScheduledTask scheduleAtFixedRate(Runnable task, long initialDelay, long period, AgentTimeUnit unit);

    ScheduledTask scheduleWithFixedDelay(Runnable task, long initialDelay, long delay, AgentTimeUnit unit);

    boolean remove(Runnable task);

    boolean cancel(Runnable task);
}
