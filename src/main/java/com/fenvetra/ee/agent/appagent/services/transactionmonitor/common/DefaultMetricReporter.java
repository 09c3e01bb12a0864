package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregationListener;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;

/**
 * Reports every metric delta straight to its measure in the calling thread;
 * used when background reporting is off. Nothing is held, so there is nothing
 * to flush.
 */
public class DefaultMetricReporter implements MetricAggregationListener {

    public void reportMetric(long delta, MetricAggregator measure) {
        if (measure != null) {
            measure.report(delta);
        }
    }

    public void flushThreadData() {
        // deltas are never held
    }
}
