package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricAggregatorType;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;

/**
 * Sums the recorded values until reset.
 */
public class SummingMetricAggregator extends AbstractMetricAggregator {

    protected long sum;
    protected long count;

    @Override
    public synchronized RawMetricValue getRawValue() {
        RawMetricValue value = new RawMetricValue();
        value.setSum(sum);
        value.setMin(sum);
        value.setMax(sum);
        value.setCount(count);
        return value;
    }

    @Override
    public synchronized long getValue() {
        return sum;
    }

    @Override
    public synchronized void reset() {
        sum = 0;
        count = 0;
    }

    @Override
    public synchronized void record(long newValue) {
        sum += newValue;
        count++;
    }

    @Override
    public MetricAggregatorType getType() {
        return MetricAggregatorType.SUM;
    }
}
