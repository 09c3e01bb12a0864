package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricAggregatorType;

/**
 * Averages only the values of sampled calls.
 */
public class SampledMetricAggregator extends TimedMetricAggregator {

    @Override
    public void addSampled(long newValue, boolean isSampled) {
        if (isSampled) {
            super.addSampled(newValue, true);
        }
    }

    @Override
    public MetricAggregatorType getType() {
        return MetricAggregatorType.ADVANCED_AVERAGE;
    }
}
