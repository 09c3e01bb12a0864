package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

public final class AMetricAggregator {

    public enum MetricAsync {
        never,
        sometimes,
        always
    }

    private AMetricAggregator() {
    }
}
