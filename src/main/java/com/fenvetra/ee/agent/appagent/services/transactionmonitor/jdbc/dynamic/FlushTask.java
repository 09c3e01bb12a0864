package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

/**
 * Ends the dynamic JDBC discovery once its time limit has passed.
 */
class FlushTask implements Runnable {
    private final JdbcDynamicClassTracker tracker;

    FlushTask(JdbcDynamicClassTracker tracker) {
        this.tracker = tracker;
    }

    public void run() {
        try {
            tracker.uninstrument();
        } catch (Exception e) {
            JdbcDynamicClassTracker.getLogger().warn("Ending the dynamic JDBC discovery failed", e);
        }
    }
}
