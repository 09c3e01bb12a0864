package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Map;

/**
 * A call statistics store that records each call into a per-name summary table.
 */
public interface CallStatsSink extends CallStatsStore {

    void recordCall(String namespace, String variableLabel, String traceLabel, int aggregateFlag, int remoteFlag,
            int inTxClusterMax, int errorFlag, String errorMsg);

    Map<String, TopSummaryCollector> drainStats();

    default void record(String agent, String name, String txnId, int samples, int totalTime, int max, int min,
            String detail) {
        recordCall(agent, name, txnId, samples, totalTime, max, min, detail);
    }

    default Map<String, TopSummaryCollector> takeAll() {
        return drainStats();
    }
}
