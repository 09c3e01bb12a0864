package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

public interface MetricRecorder {

    void record(long value);
}
