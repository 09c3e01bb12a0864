package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricKey;

/**
 * A counter of one business transaction (response time, calls, errors, ...),
 * named below the business transaction's metric node.
 */
public class BTCounterMetric extends BaseMetricKey {

    public BTCounterMetric(long businessTransactionId, BTPerformanceCounterType counterType) {
        super(businessTransactionId, null, counterType);
    }

    public BTCounterMetric(long businessTransactionId, String label, BTPerformanceCounterType counterType) {
        super(businessTransactionId, label, counterType);
    }

    /** @return the key of the metric this counter reports to */
    public MetricKey getMetricId() {
        return toMetric();
    }
}
