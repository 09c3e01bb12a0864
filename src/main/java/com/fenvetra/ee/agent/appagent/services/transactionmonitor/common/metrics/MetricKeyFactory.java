package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricKey;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;

/**
 * Creates the metric keys of information point counters: counts are summed,
 * times are averaged.
 */
public final class MetricKeyFactory {
    private MetricKeyFactory() {
    }

    public static MetricKey createKey(String path, InfoPointPerformanceCounterType type) {
        boolean count = type.isCount();
        return new MetricKey(path, count ? MetricAggregatorType.SUM : MetricAggregatorType.AVERAGE,
                count ? MetricTimeRollupType.SUM : MetricTimeRollupType.AVERAGE, MetricClusterRollupType.INDIVIDUAL,
                MetricHoleHandlingType.REGULAR_COUNTER);
    }
}
