package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;

/**
 * Streams an ever increasing metric, rolled up in time as requested.
 */
class RollingMetricSource extends MetricSource {

    private final MetricStreamSession session;
    private final MetricTimeRollupType rollupType;

    RollingMetricSource(MetricStreamSession session, String metricPath, Long metricId, MetricAggregator metric,
            MetricTimeRollupType rollupType) {
        super(metricPath, metricId, metric);
        this.session = session;
        this.rollupType = rollupType;
    }

    @Override
    public String getType() {
        return rollupType.name();
    }
}
