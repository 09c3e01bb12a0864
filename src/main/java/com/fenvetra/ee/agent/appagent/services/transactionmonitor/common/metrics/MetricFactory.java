package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricKey;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;

/**
 * Creates the metric keys of business transaction counters: counts are summed,
 * times are averaged.
 */
public final class MetricFactory {
    private MetricFactory() {
    }

    public static MetricAggregatorType aggregatorTypeFor(BTPerformanceCounterType type) {
        return type.isCount() ? MetricAggregatorType.SUM : MetricAggregatorType.AVERAGE;
    }

    public static MetricKey create(String name, BTPerformanceCounterType type) {
        MetricTimeRollupType rollup = type.isCount() ? MetricTimeRollupType.SUM : MetricTimeRollupType.AVERAGE;
        return new MetricKey(name, aggregatorTypeFor(type), rollup, MetricClusterRollupType.INDIVIDUAL,
                MetricHoleHandlingType.REGULAR_COUNTER);
    }

    public static MetricKey createMetric(String name, BTPerformanceCounterType type) {
        return create(name, type);
    }
}
