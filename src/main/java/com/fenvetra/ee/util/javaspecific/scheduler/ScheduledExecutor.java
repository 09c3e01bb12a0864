package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;
import com.fenvetra.ee.util.logging.AgentLogger;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

class ScheduledExecutor extends ScheduledThreadPoolExecutor {
    private final SchedulerThreadPool pool;
    private final AtomicInteger finished = new AtomicInteger();
    private volatile AgentLogger logger;

    ScheduledExecutor(final String threadName, int poolSize) {
        super(1, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, threadName + "-timer");
                t.setDaemon(true);
                return t;
            }
        });
        setRemoveOnCancelPolicy(true);
        this.pool = new SchedulerThreadPool(threadName, poolSize);
    }

    void dispatch(Runnable step) {
        pool.execute(step);
    }

    void setLogger(AgentLogger logger) {
        this.logger = logger;
        pool.setLogger(logger);
    }

    boolean accepts(JavaSpecificHook invocation) {
        return invocation != null && !isShutdown() && pool.isRunning();
    }

    void logStatus(AgentLogger logger) {
        logger.info("scheduled=" + getQueue().size() + " workers=" + pool.getWorkerCount() + " busy="
                + pool.getBusyCount() + " queued=" + pool.getQueueSize() + " limit=" + pool.getLimit()
                + " completed=" + getCompletedTaskCount() + " finished=" + finished.get());
    }

    void setLimit(int limit) {
        pool.setLimit(limit);
    }

    void notifyFinished() {
        finished.incrementAndGet();
    }

    public void shutdown() {
        super.shutdown();
        pool.shutdown();
    }
}
