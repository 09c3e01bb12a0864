package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Map;

/**
 * Accumulates the summaries of exit calls by exit point name until they are taken for a report.
 */
public interface CallStatsStore {

    void record(String agent, String name, String txnId, int samples, int totalTime, int max, int min, String detail);

    Map<String, TopSummaryCollector> takeAll();
}
