package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;

class SchedulerThreadPool {
    static final int RUNNING = 0;
    static final int SHUTDOWN = 1;
    static final int STOP = 2;

    volatile int runState = RUNNING;
    private final String threadName;
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
    private final Set<SchedulerWorker> workers = new HashSet<SchedulerWorker>();
    private volatile int limit;
    private volatile AgentLogger logger;
    private int threadCount;

    SchedulerThreadPool(String threadName, int limit) {
        this.threadName = threadName;
        this.limit = Math.max(1, limit);
    }

    static AgentLogger getLogger(SchedulerThreadPool pool) {
        return pool.logger;
    }

    void setLogger(AgentLogger logger) {
        this.logger = logger;
    }

    boolean isRunning() {
        return runState == RUNNING;
    }

    synchronized void setLimit(int limit) {
        this.limit = Math.max(1, limit);
    }

    int getLimit() {
        return limit;
    }

    synchronized int getWorkerCount() {
        return workers.size();
    }

    synchronized int getBusyCount() {
        int busy = 0;
        for (SchedulerWorker w : workers) {
            if (w.isBusy()) {
                busy++;
            }
        }
        return busy;
    }

    int getQueueSize() {
        return queue.size();
    }

    void execute(Runnable task) {
        if (runState != RUNNING) {
            throw new RejectedExecutionException(threadName);
        }
        synchronized (this) {
            if (workers.size() < limit && getBusyCount() == workers.size()) {
                SchedulerWorker w = new SchedulerWorker(this, task);
                Thread t = new Thread(w, threadName + "-" + (++threadCount));
                t.setDaemon(true);
                w.worker = t;
                workers.add(w);
                t.start();
                return;
            }
        }
        queue.offer(task);
    }

    Runnable getTask() throws InterruptedException {
        if (runState == STOP || (runState == SHUTDOWN && queue.isEmpty())) {
            throw new InterruptedException();
        }
        return queue.take();
    }

    void beforeExecute(Thread thread, Runnable task) {
        RunnableProfiler.recordRun(task);
    }

    void afterExecute(Runnable task, Throwable t) {
        if (t != null && logger != null) {
            logger.error(String.valueOf(task), t);
        }
    }

    synchronized void workerDone(SchedulerWorker worker) {
        workers.remove(worker);
    }

    void shutdown() {
        runState = SHUTDOWN;
        synchronized (this) {
            for (SchedulerWorker w : workers) {
                w.interruptIfIdle();
            }
        }
    }
}
