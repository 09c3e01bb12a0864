package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;

/**
 * Streams the current value of an observed metric.
 */
class SimpleMetricSource extends MetricSource {

    SimpleMetricSource(String metricPath, Long metricId, MetricAggregator metric) {
        super(metricPath, metricId, metric);
    }
}
