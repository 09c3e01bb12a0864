package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts, times and errors of exit calls by exit point type and name: the
 * correlated exit points, the calls with details, the exit calls of business
 * transactions and the backend calls that agents of other tiers report.
 */
public class ExitCallStats {

    private final ConcurrentMap<String, CallStats> stats = new ConcurrentHashMap<String, CallStats>();

    private static String keyOf(Object type, String name) {
        return type + "|" + name;
    }

    private CallStats statsOf(Object type, String name) {
        String key = keyOf(type, name);
        CallStats current = this.stats.get(key);
        if (current == null) {
            CallStats created = new CallStats();
            current = this.stats.putIfAbsent(key, created);
            if (current == null) {
                current = created;
            }
        }
        return current;
    }

    public void recordExitPoint(TransactionExitPointType type, String name, long timeTaken, boolean error) {
        statsOf(type, name).add(1L, timeTaken, error ? 1L : 0L, timeTaken, timeTaken);
    }

    public void recordCallDetails(String uniqueCallId, TransactionExitPointType type, String name, boolean snapshot,
                                  long timeTaken, boolean error, boolean nested) {
        CallStats callStats = statsOf(type, name + "|details");
        callStats.add(1L, timeTaken, error ? 1L : 0L, timeTaken, timeTaken);
        if (snapshot) {
            callStats.snapshotCalls.incrementAndGet();
        }
    }

    public void record(BusinessTransaction2 transaction, long timeTaken, String componentId,
                       TransactionExitPointType type, String correlationId, boolean error, boolean async,
                       boolean uniqueId) {
        String name = (transaction != null ? transaction.getName() : null) + "|" + componentId;
        CallStats callStats = statsOf(type, name);
        callStats.add(1L, timeTaken, error ? 1L : 0L, timeTaken, timeTaken);
        if (async) {
            callStats.asyncCalls.incrementAndGet();
        }
    }

    public void record(String backendName, TransactionExitPointType type, String subType, boolean async,
                       long timeTaken, long calls, long errors, boolean unresolved, long minTime, long maxTime) {
        CallStats callStats = statsOf(type, backendName + (subType != null ? "|" + subType : ""));
        callStats.add(calls, timeTaken, errors, minTime, maxTime);
        if (async) {
            callStats.asyncCalls.addAndGet(calls);
        }
    }

    public static final class CallStats {
        private final AtomicLong calls = new AtomicLong();
        private final AtomicLong errors = new AtomicLong();
        private final AtomicLong totalTime = new AtomicLong();
        private final AtomicLong minTime = new AtomicLong(Long.MAX_VALUE);
        private final AtomicLong maxTime = new AtomicLong();
        private final AtomicLong snapshotCalls = new AtomicLong();
        private final AtomicLong asyncCalls = new AtomicLong();

        void add(long count, long time, long errorCount, long min, long max) {
            this.calls.addAndGet(count);
            this.totalTime.addAndGet(time);
            this.errors.addAndGet(errorCount);
            long current;
            while (min < (current = this.minTime.get()) && !this.minTime.compareAndSet(current, min)) {
            }
            while (max > (current = this.maxTime.get()) && !this.maxTime.compareAndSet(current, max)) {
            }
        }
    }
}
