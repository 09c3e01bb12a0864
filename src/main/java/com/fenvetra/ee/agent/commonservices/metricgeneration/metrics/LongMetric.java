package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;

/**
 * A metric that takes whole-number observations and hands them to its aggregator.
 */
public class LongMetric {

    private final String name;
    private final MetricAggregator aggregator;

    public LongMetric(String name, MetricAggregator aggregator) {
        this.name = name;
        this.aggregator = aggregator;
    }

    public void report(long value) {
        if (aggregator != null) {
            aggregator.aggregate(value);
        }
    }

    public String getName() {
        return name;
    }

    public MetricAggregator getAggregator() {
        return aggregator;
    }
}
