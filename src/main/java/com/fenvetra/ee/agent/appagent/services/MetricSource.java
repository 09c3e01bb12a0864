package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;
import com.fenvetra.ee.util.logging.AgentLogger;

/**
 * A streamed metric backed by the aggregator of an agent metric.
 */
public abstract class MetricSource extends ExecutionFlags {

    protected final String metricPath;
    protected final long metricId;
    protected final MetricAggregator metric;

    protected MetricSource(String metricPath, Long metricId, MetricAggregator metric) {
        this.metricPath = metricPath;
        this.metricId = metricId == null ? -1L : metricId.longValue();
        this.metric = metric;
    }

    @Override
    public long getMetricId() {
        return metricId;
    }

    @Override
    public String getMetricName() {
        return metricPath;
    }

    @Override
    public String getType() {
        return metric.getType().name();
    }

    @Override
    public RawMetricValue readValue(AgentLogger logger) {
        return metric.getRawValue();
    }

    protected static RawMetricValue value(long sum, long min, long max, long count) {
        RawMetricValue value = new RawMetricValue();
        value.setSum(sum);
        value.setMin(min);
        value.setMax(max);
        value.setCount(count);
        return value;
    }
}
