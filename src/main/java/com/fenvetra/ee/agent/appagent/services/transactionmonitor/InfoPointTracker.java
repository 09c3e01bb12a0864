package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Receives the information points that are hit while a transaction runs.
 */
public interface InfoPointTracker {
    void addInfoPoint(String infoPointKey, int elapsedTime);
}
