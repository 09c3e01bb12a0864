package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;
import com.fenvetra.ee.util.logging.AgentLogger;

/**
 * Streams what a summing metric accumulated since the previous read.
 */
class AccumulatedMetricSource extends MetricSource {

    private long lastValue;
    private boolean first = true;

    AccumulatedMetricSource(String metricPath, Long metricId, MetricAggregator metric) {
        super(metricPath, metricId, metric);
    }

    @Override
    public synchronized RawMetricValue readValue(AgentLogger logger) {
        long current = metric.getValue();
        long delta = first || current < lastValue ? current : current - lastValue;
        first = false;
        lastValue = current;
        return value(delta, delta, delta, 1);
    }
}
