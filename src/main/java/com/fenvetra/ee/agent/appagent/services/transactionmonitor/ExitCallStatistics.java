package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Counts the exit calls made by transactions per exit point type and name: calls, errors,
 * nested calls, calls kept in snapshots, total and longest time.
 */
public class ExitCallStatistics {
    private final ConcurrentMap<String, long[]> stats = new ConcurrentHashMap<String, long[]>();

    public void recordCustomCall(TransactionContext2 transaction, String uniqueCallId, TransactionExitPointType exitPointType,
            List callers, String exitPointName, boolean captureSnapshot, int timeTaken, boolean error, boolean nested,
            ExitCallContext exitContext, boolean hasCallDetails) {
        record(exitPointType, exitPointName, captureSnapshot, timeTaken, error, nested);
    }

    public void recordCall(TransactionContext2 transaction, String uniqueCallId, TransactionExitPointType exitPointType,
            String exitPointName, List callers, boolean captureSnapshot, int timeTaken, boolean error, boolean nested,
            ExitCallContext exitContext, boolean hasCallDetails) {
        record(exitPointType, exitPointName, captureSnapshot, timeTaken, error, nested);
    }

    public void recordCallWithCallers(TransactionContext2 transaction, List callers, String uniqueCallId,
            TransactionExitPointType exitPointType, String exitPointName, boolean captureSnapshot, int timeTaken,
            boolean error, boolean nested, ExitCallContext exitContext, boolean hasCallDetails) {
        record(exitPointType, exitPointName, captureSnapshot, timeTaken, error, nested);
    }

    public void recordCustomCallInfo(TransactionContext2 transaction, ExitCallInfo callInfo, TransactionExitPointType exitPointType,
            List callers, String exitPointName, boolean captureSnapshot, int timeTaken, boolean error, boolean nested,
            ExitCallContext exitContext, boolean hasCallDetails) {
        record(exitPointType, nameOf(callInfo, exitPointName), captureSnapshot, timeTaken, error, nested);
    }

    public void recordCallInfo(TransactionContext2 transaction, ExitCallInfo callInfo, TransactionExitPointType exitPointType,
            String exitPointName, List callers, boolean captureSnapshot, int timeTaken, boolean error, boolean nested,
            ExitCallContext exitContext, boolean hasCallDetails) {
        record(exitPointType, nameOf(callInfo, exitPointName), captureSnapshot, timeTaken, error, nested);
    }

    private static String nameOf(ExitCallInfo callInfo, String exitPointName) {
        return callInfo != null && callInfo.getDisplayName() != null ? callInfo.getDisplayName() : exitPointName;
    }

    private void record(TransactionExitPointType exitPointType, String exitPointName, boolean captureSnapshot,
            int timeTaken, boolean error, boolean nested) {
        String key = exitPointType + "|" + exitPointName;
        long[] entry = stats.get(key);
        if (entry == null) {
            long[] created = new long[6];
            entry = stats.putIfAbsent(key, created);
            if (entry == null) {
                entry = created;
            }
        }
        synchronized (entry) {
            entry[0]++;
            if (error) {
                entry[1]++;
            }
            if (nested) {
                entry[2]++;
            }
            if (captureSnapshot) {
                entry[3]++;
            }
            entry[4] += timeTaken;
            entry[5] = Math.max(entry[5], timeTaken);
        }
    }

    public long getCallCount(TransactionExitPointType exitPointType, String exitPointName) {
        long[] entry = stats.get(exitPointType + "|" + exitPointName);
        return entry == null ? 0L : entry[0];
    }

    public Map<String, String> describe() {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (Map.Entry<String, long[]> e : stats.entrySet()) {
            long[] v = e.getValue();
            synchronized (v) {
                result.put(e.getKey(), "calls=" + v[0] + ", errors=" + v[1] + ", nested=" + v[2] + ", snapshots=" + v[3]
                        + ", total=" + v[4] + ", max=" + v[5]);
            }
        }
        return result;
    }
}
