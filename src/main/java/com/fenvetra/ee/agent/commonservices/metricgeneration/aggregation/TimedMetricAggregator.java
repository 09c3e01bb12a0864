package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricAggregatorType;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;

/**
 * Averages the recorded values (e.g. response times) until reset.
 */
public class TimedMetricAggregator extends AbstractMetricAggregator {

    protected long sum;
    protected long count;
    protected long min = Long.MAX_VALUE;
    protected long max = Long.MIN_VALUE;

    @Override
    public synchronized RawMetricValue getRawValue() {
        RawMetricValue value = new RawMetricValue();
        value.setSum(sum);
        value.setMin(count == 0 ? 0 : min);
        value.setMax(count == 0 ? 0 : max);
        value.setCount(count);
        return value;
    }

    @Override
    public synchronized long getValue() {
        return count == 0 ? 0 : sum / count;
    }

    @Override
    public synchronized void reset() {
        sum = 0;
        count = 0;
        min = Long.MAX_VALUE;
        max = Long.MIN_VALUE;
    }

    @Override
    public synchronized void record(long newValue) {
        sum += newValue;
        count++;
        if (newValue < min) {
            min = newValue;
        }
        if (newValue > max) {
            max = newValue;
        }
    }

    @Override
    public synchronized void addBatch(long batchSum, long batchCount, long batchMin, long batchMax) {
        if (batchCount <= 0) {
            return;
        }
        sum += batchSum;
        count += batchCount;
        min = Math.min(min, batchMin);
        max = Math.max(max, batchMax);
    }

    @Override
    public MetricAggregatorType getType() {
        return MetricAggregatorType.AVERAGE;
    }
}
