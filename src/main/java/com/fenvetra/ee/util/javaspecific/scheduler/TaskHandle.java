package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.util.spi.ScheduledTask;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

class TaskHandle implements ScheduledTask, Runnable {
    private final SchedulerBase owner;
    private final Runnable task;
    private final Runnable body;
    private final AtomicBoolean running = new AtomicBoolean();
    private volatile boolean active = true;
    private volatile Future<?> future;

    TaskHandle(SchedulerBase owner, Runnable task, Runnable body) {
        this.owner = owner;
        this.task = task;
        this.body = body;
    }

    void setFuture(Future<?> future) {
        this.future = future;
    }

    Runnable getTask() {
        return task;
    }

    public void run() {
        if (!active || body == null || !running.compareAndSet(false, true)) {
            return;
        }
        Runnable step = new Runnable() {
            public void run() {
                try {
                    body.run();
                } finally {
                    running.set(false);
                }
            }
        };
        try {
            owner.dispatch(step);
        } catch (RuntimeException e) {
            running.set(false);
            throw e;
        }
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        active = false;
        owner.finished(task, this);
        Future<?> f = future;
        return f != null && f.cancel(mayInterruptIfRunning);
    }

    public boolean isDone() {
        Future<?> f = future;
        return f != null && f.isDone();
    }

    public boolean isActive() {
        return active && !isDone();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setEnabled(boolean enabled) {
        this.active = enabled;
    }

    public Object get(long timeoutMillis) throws InterruptedException, ExecutionException, TimeoutException {
        return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public String toString() {
        return String.valueOf(task);
    }
}
