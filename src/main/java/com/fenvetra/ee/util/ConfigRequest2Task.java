package com.fenvetra.ee.util;

/**
 * Runs a controller request task on its own daemon thread.
 */
public final class ConfigRequest2Task {
    private ConfigRequest2Task() {
    }

    public static Thread run(Runnable task) {
        Thread thread = new Thread(task, task.getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
