package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricReporter;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Records the exit calls and custom exit point metrics of business
 * transactions: custom metrics go to the transaction's metric registry, exit
 * calls are counted and timed per exit point.
 */
public class ExitCallRecorder {
    private static final Logger LOG = Logger.getLogger(ExitCallRecorder.class.getName());

    private final MetricReporter reporter = new MetricReporter();
    private final Map<String, CallStats> stats = new ConcurrentHashMap<String, CallStats>();

    public void recordCustomMetric(BusinessTransaction2 businessTransaction, TransactionExitPointType exitPointType,
                                   List<String> callChain, String identifier, String metricName,
                                   BTPerformanceCounterType counterType, long value, long definitionId,
                                   boolean disabled) {
        if (disabled || businessTransaction == null) {
            return;
        }
        this.reporter.recordCount(businessTransaction, new BTPerformanceCounter(definitionId, counterType), value);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Custom metric " + metricName + " of " + identifier + " (" + exitPointType + ", " + counterType
                    + ") = " + value + " via " + callChain);
        }
    }

    public void recordExitCall(BusinessTransaction2 businessTransaction, int timeTaken, String exitPointName,
                               TransactionExitPointType exitPointType, Object requestContext, boolean error,
                               boolean capture, boolean async) {
        if (businessTransaction == null) {
            return;
        }
        String key = businessTransaction.getId() + "|" + exitPointType + "|" + exitPointName;
        CallStats callStats = this.stats.computeIfAbsent(key, k -> new CallStats());
        callStats.record(timeTaken, error);
    }

    public void record(long tierId, TransactionExitPointType exitPointType, String subType, String backendName,
                       boolean identifyingProperty, long timeTaken, boolean error, boolean resolved, long numCalls,
                       long numErrors, long minCallTime, long maxCallTime) {
        if (backendName == null || isExcluded(backendName)) {
            return;
        }
        String key = tierId + "|" + exitPointType + (subType != null ? "|" + subType : "") + "|" + backendName
                + (resolved ? "" : "|unresolved");
        CallStats callStats = this.stats.computeIfAbsent(key, k -> new CallStats());
        callStats.record(Math.max(1L, numCalls), timeTaken, error ? Math.max(1L, numErrors) : numErrors);
    }

    /** names of exit points (e.g. message destinations) whose calls are not recorded */
    private final java.util.Set<String> excludedNames = java.util.Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /** @return true when calls to the exit point {@code name} are not recorded */
    public boolean isExcluded(String name) {
        return name != null && this.excludedNames.contains(name);
    }

    /**
     * Record a call made by a listener (e.g. a JMS message listener of class
     * {@code className}) to the exit point {@code exitName}.
     */
    public void recordExitCall(String className, com.fenvetra.ee.controller.api.constants.CallType callType, String exitName) {
        if (exitName == null || isExcluded(exitName)) {
            return;
        }
        String key = callType + "|" + exitName;
        CallStats callStats = this.stats.computeIfAbsent(key, k -> new CallStats());
        callStats.record(0, false);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Listener call " + key + " from " + className + ": " + callStats);
        }
    }

    /**
     * Count, total time and errors of the calls to one exit point.
     */
    static class CallStats {
        private final AtomicLong count = new AtomicLong();
        private final AtomicLong totalTime = new AtomicLong();
        private final AtomicLong errors = new AtomicLong();

        void record(int timeTaken, boolean error) {
            record(1L, timeTaken, error ? 1L : 0L);
        }

        void record(long calls, long timeTaken, long errorCount) {
            this.count.addAndGet(calls);
            this.totalTime.addAndGet(Math.max(0L, timeTaken));
            this.errors.addAndGet(Math.max(0L, errorCount));
        }

        @Override
        public String toString() {
            return "calls=" + this.count + ", time=" + this.totalTime + ", errors=" + this.errors;
        }
    }
}
