package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Runs a log monitoring session: a bounded number of collections from a monitored log.
 */
public class LogMonitorManager {

    private static final Logger LOG = Logger.getLogger(LogMonitorManager.class.getName());

    private final LogMonitor collector;
    private volatile Session session;
    private volatile boolean stopped;

    public LogMonitorManager(LogMonitor collector) {
        this.collector = collector;
    }

    public void stop() {
        stopped = true;
    }

    static boolean isStopped(LogMonitorManager manager) {
        return manager.stopped;
    }

    static Session getSession(LogMonitorManager manager) {
        return manager.session;
    }

    static Logger getLogger(LogMonitorManager manager) {
        return LOG;
    }

    static LogMonitor getCollector(LogMonitorManager manager) {
        return manager.collector;
    }

    static final class Session {

        private final int maxIterations;
        private int iterationCount;

        Session(int maxIterations) {
            this.maxIterations = maxIterations;
        }

        synchronized int getIterationCount() {
            return iterationCount;
        }

        int getMaxIterations() {
            return maxIterations;
        }

        synchronized void incrementIterationCount() {
            iterationCount++;
        }

        void setExpired(boolean expired) {
        }

    }
}
