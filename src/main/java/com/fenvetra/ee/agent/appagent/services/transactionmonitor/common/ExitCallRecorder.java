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

    /**
     * Count, total time and errors of the calls to one exit point.
     */
    static class CallStats {
        private final AtomicLong count = new AtomicLong();
        private final AtomicLong totalTime = new AtomicLong();
        private final AtomicLong errors = new AtomicLong();

        void record(int timeTaken, boolean error) {
            this.count.incrementAndGet();
            this.totalTime.addAndGet(Math.max(0, timeTaken));
            if (error) {
                this.errors.incrementAndGet();
            }
        }

        @Override
        public String toString() {
            return "calls=" + this.count + ", time=" + this.totalTime + ", errors=" + this.errors;
        }
    }
}
