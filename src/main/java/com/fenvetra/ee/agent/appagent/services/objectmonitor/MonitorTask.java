package com.fenvetra.ee.agent.appagent.services.objectmonitor;

/**
 * Decides which memory size changes of a monitored record are logged.
 */
public interface MonitorTask {

    boolean shouldReportIncrease(long recordId);

    boolean shouldReportNoIncrease(long recordId);
}
