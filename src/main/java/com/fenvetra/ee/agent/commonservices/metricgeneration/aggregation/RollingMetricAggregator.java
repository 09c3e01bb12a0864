package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricAggregatorType;

/**
 * Observation of an ever increasing value; a reset keeps the last value.
 */
public class RollingMetricAggregator extends SimpleMetricAggregator {

    @Override
    public synchronized void record(long newValue) {
        if (newValue >= current) {
            current = newValue;
        }
        count++;
    }

    @Override
    public MetricAggregatorType getType() {
        return MetricAggregatorType.OBSERVATION_FOREVERINCREASING;
    }
}
