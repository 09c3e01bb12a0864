package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Writes the interception statistics at each interval.
 */
class StatsTask implements Runnable {

    public void run() {
        try {
            InterceptionStatsReporter.reportNow();
        } catch (RuntimeException e) {
            InterceptionStatsReporter.getLogger().warn(e.toString(), e);
        }
    }
}
