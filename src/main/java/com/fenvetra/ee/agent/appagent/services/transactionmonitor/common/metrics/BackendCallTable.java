package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.PHPExitCallCustomMetricName;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Aggregated backend call values (calls, errors, total/min/max time) by
 * exit point type, subtype, backend and metric category.
 */
class BackendCallTable {

    static final class Stats {
        long calls;
        long errors;
        long totalTime;
        long minTime = Long.MAX_VALUE;
        long maxTime;

        synchronized void add(long timeTaken, long numCalls, long numErrors, long min, long max) {
            calls += Math.max(0L, numCalls);
            errors += Math.max(0L, numErrors);
            totalTime += Math.max(0L, timeTaken);
            if (numCalls > 0) {
                minTime = Math.min(minTime, Math.max(0L, min));
                maxTime = Math.max(maxTime, max);
            }
        }

        synchronized long getAverage() {
            return calls == 0 ? 0L : totalTime / calls;
        }

        public synchronized String toString() {
            return "calls=" + calls + ", errors=" + errors + ", avg=" + getAverage()
                    + ", min=" + (calls == 0 ? 0 : minTime) + ", max=" + maxTime;
        }
    }

    private final ConcurrentHashMap<String, Stats> stats = new ConcurrentHashMap<String, Stats>();

    static String key(TransactionExitPointType type, String subType, String name, PHPExitCallCustomMetricName category) {
        return type + "|" + (subType == null ? "" : subType) + "|" + name + (category == null ? "" : "|" + category);
    }

    Stats record(String key, long timeTaken, long numCalls, long numErrors, long min, long max) {
        Stats s = stats.get(key);
        if (s == null) {
            Stats created = new Stats();
            s = stats.putIfAbsent(key, created);
            if (s == null) {
                s = created;
            }
        }
        s.add(timeTaken, numCalls, numErrors, min, max);
        return s;
    }
}
