package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Adds up the exit calls of all transactions per backend: calls, errors,
 * total and longest time.
 */
public class ExitCallAggregator {
    private final ConcurrentMap<String, long[]> totals = new ConcurrentHashMap<String, long[]>();

    public void aggregateExitCall(TransactionContext2 transaction, List<ComponentEntry> componentEntries,
            String toComponentId, TransactionExitPointType exitPointType, String exitPointName, boolean capture,
            int timeTakenInMillis, boolean error, boolean sync, ExitCallContext exitCall, boolean protectedCall) {
        add(exitPointType + "|" + toComponentId + "|" + exitPointName, timeTakenInMillis, error);
    }

    public void aggregateCustomExitCall(TransactionContext2 transaction, String toComponentId,
            TransactionExitPointType exitPointType, List<ComponentEntry> componentEntries, String exitPointName,
            boolean capture, int timeTakenInMillis, boolean error, boolean sync, ExitCallContext exitCall,
            boolean protectedCall) {
        add(exitPointType + "|" + toComponentId + "|" + exitPointName, timeTakenInMillis, error);
    }

    public void recordExitCall(TransactionContext2 transaction, String toComponentId,
            TransactionExitPointType exitPointType, String exitPointName, List<ComponentEntry> componentEntries,
            boolean capture, int timeTakenInMillis, boolean error, boolean sync, ExitCallContext exitCall,
            boolean protectedCall) {
        add(exitPointType + "|" + toComponentId + "|" + exitPointName, timeTakenInMillis, error);
    }

    public void recordCustomExitCall(TransactionContext2 transaction, String toComponentId,
            TransactionExitPointType exitPointType, List<ComponentEntry> componentEntries, String exitPointName,
            boolean capture, int timeTakenInMillis, boolean error, boolean sync, ExitCallContext exitCall,
            boolean protectedCall) {
        add(exitPointType + "|" + toComponentId + "|" + exitPointName, timeTakenInMillis, error);
    }

    public void recordExitCallInfo(TransactionContext2 transaction, ExitCallInfo exitCallInfo,
            TransactionExitPointType exitPointType, String exitPointName, List<ComponentEntry> componentEntries,
            boolean capture, int timeTakenInMillis, boolean error, boolean sync, ExitCallContext exitCall,
            boolean protectedCall) {
        add(exitPointType + "|" + exitCallInfo.getIdentifyingProperties() + "|" + exitPointName, timeTakenInMillis, error);
    }

    public void recordCustomExitCallInfo(TransactionContext2 transaction, ExitCallInfo exitCallInfo,
            TransactionExitPointType exitPointType, List<ComponentEntry> componentEntries, String exitPointName,
            boolean capture, int timeTakenInMillis, boolean error, boolean sync, ExitCallContext exitCall,
            boolean protectedCall) {
        add(exitPointType + "|" + exitCallInfo.getIdentifyingProperties() + "|" + exitPointName, timeTakenInMillis, error);
    }

    public void registerExitCall(TransactionContext2 transaction, String toComponentId,
            TransactionExitPointType exitPointType, String exitPointName, String component, boolean capture,
            int timeTakenInMillis, boolean error, boolean sync, ExitCallContext exitCall, boolean protectedCall) {
        add(exitPointType + "|" + toComponentId + "|" + exitPointName, timeTakenInMillis, error);
    }

    private void add(String key, int timeTakenInMillis, boolean error) {
        long[] total = totals.get(key);
        if (total == null) {
            long[] created = new long[4];
            total = totals.putIfAbsent(key, created);
            if (total == null) {
                total = created;
            }
        }
        synchronized (total) {
            total[0]++;
            if (error) {
                total[1]++;
            }
            total[2] += timeTakenInMillis;
            total[3] = Math.max(total[3], timeTakenInMillis);
        }
    }
}
