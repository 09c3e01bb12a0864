package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;
import com.fenvetra.ee.util.logging.AgentLogger;

/**
 * Streams the average of a timed metric over the interval since the previous read.
 */
class TimedMetricSource extends MetricSource {

    private final MetricStreamSession session;
    private final MetricTimeRollupType rollupType;
    private long lastSum;
    private long lastCount;

    TimedMetricSource(MetricStreamSession session, String metricPath, Long metricId, MetricAggregator metric,
            MetricTimeRollupType rollupType) {
        super(metricPath, metricId, metric);
        this.session = session;
        this.rollupType = rollupType;
    }

    @Override
    public String getType() {
        return rollupType.name();
    }

    @Override
    public synchronized RawMetricValue readValue(AgentLogger logger) {
        RawMetricValue raw = metric.getRawValue();
        long sum = raw.getSum();
        long count = raw.getCount();
        long deltaSum = sum >= lastSum && count >= lastCount ? sum - lastSum : sum;
        long deltaCount = sum >= lastSum && count >= lastCount ? count - lastCount : count;
        lastSum = sum;
        lastCount = count;
        long average = deltaCount == 0 ? 0 : deltaSum / deltaCount;
        return value(deltaSum, average, average, deltaCount);
    }
}
