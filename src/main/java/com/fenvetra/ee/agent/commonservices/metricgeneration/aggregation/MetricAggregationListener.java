package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

public interface MetricAggregationListener {

    void reportMetric(long delta, MetricAggregator measure);

    void flushThreadData();

    default void enqueue(long delta, AbstractMetricAggregator measure) {
        reportMetric(delta, measure);
    }

    default void flush() {
        flushThreadData();
    }
}
