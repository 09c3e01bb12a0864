package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * A request context whose purge can be scheduled.
 */
public interface ReportTarget {
    void purge(CurrentRequestContext.PurgeReason reason, DelayedReport report);
}
