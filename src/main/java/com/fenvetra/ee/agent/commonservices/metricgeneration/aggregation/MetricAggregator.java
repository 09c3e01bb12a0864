package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricAggregatorType;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;

public interface MetricAggregator {

    RawMetricValue getRawValue();

    long getValue();

    void reset();

    void record(long value);

    MetricAggregatorType getType();

    void aggregate(long value);

    void add(long value);

    void addSampled(long value, boolean isSampled);

    boolean shouldSample();

    void pause();

    void resume();

    void flush();

    void resetCount();

    default void addSample(long value, boolean isSampled) {
        addSampled(value, isSampled);
    }

    default void aggregate(long value, boolean isSampled) {
        addSampled(value, isSampled);
    }

    default void report(long value) {
        record(value);
    }

    void addBatch(long sum, long count, long min, long max);

    default void report(long sum, long count, long min, long max) {
        addBatch(sum, count, min, max);
    }

    default String getName() {
        return getClass().getSimpleName() + "[" + getType() + "]";
    }
}
