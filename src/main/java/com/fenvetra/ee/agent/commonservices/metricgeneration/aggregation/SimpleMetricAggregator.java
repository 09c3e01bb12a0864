package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricAggregatorType;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;

/**
 * Keeps the last observed value.
 */
public class SimpleMetricAggregator extends AbstractMetricAggregator {

    protected long current;
    protected long count;

    @Override
    public synchronized RawMetricValue getRawValue() {
        RawMetricValue value = new RawMetricValue();
        value.setSum(current);
        value.setMin(current);
        value.setMax(current);
        value.setCount(count);
        return value;
    }

    @Override
    public synchronized long getValue() {
        return current;
    }

    @Override
    public synchronized void reset() {
        count = 0;
    }

    @Override
    public synchronized void record(long newValue) {
        current = newValue;
        count++;
    }

    @Override
    public MetricAggregatorType getType() {
        return MetricAggregatorType.OBSERVATION;
    }
}
