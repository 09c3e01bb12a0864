package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics;

public enum MetricAggregatorType {
    AVERAGE,
    ADVANCED_AVERAGE,
    SUM,
    OBSERVATION,
    OBSERVATION_FOREVERINCREASING
}
