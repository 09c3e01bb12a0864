package com.fenvetra.ee.agent.util;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * A queue worker that runs on its own daemon thread and processes its queue whenever it is not empty.
 */
public abstract class BackgroundTask implements Runnable {
    static final long IDLE_MILLIS = 1000L;

    protected String taskName = getClass().getSimpleName();
    private volatile Thread thread;
    private volatile boolean stopped;

    public abstract Logger getLogger();

    protected abstract void updateBatchLimit();

    public abstract boolean isEmpty();

    public abstract void processQueue();

    public synchronized void start() {
        if (thread != null) {
            return;
        }
        stopped = false;
        Thread t = new Thread(this, taskName);
        t.setDaemon(true);
        thread = t;
        t.start();
    }

    public boolean isRunning() {
        return thread != null;
    }

    public void run() {
        while (!stopped) {
            try {
                updateBatchLimit();
                if (!isEmpty()) {
                    processQueue();
                    continue;
                }
                Thread.sleep(IDLE_MILLIS);
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                getLogger().error(taskName, e);
            }
        }
    }
}
