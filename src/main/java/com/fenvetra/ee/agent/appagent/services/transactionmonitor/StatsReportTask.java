package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;

/**
 * Periodic task that sends the exit call summaries collected by an {@link ArgumentCleaner}.
 */
class StatsReportTask implements JavaSpecificHook {
    private final ArgumentCleaner cleaner;

    StatsReportTask(ArgumentCleaner cleaner) {
        this.cleaner = cleaner;
    }

    public void run() {
        try {
            ArgumentCleaner.flushStatsOf(cleaner);
        } catch (Throwable t) {
            ArgumentCleaner.getLogger().error(t.toString(), t);
        }
    }
}
