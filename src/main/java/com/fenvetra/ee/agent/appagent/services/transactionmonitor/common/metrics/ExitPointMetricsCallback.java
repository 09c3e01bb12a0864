package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorProcessor;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.AggregatorCreationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricRegistrationException;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Lets an {@link ExitPointMetricSet} go back to the {@link ExitPointMetrics}
 * that made it, to obtain further aggregators of its exit point type.
 */
public class ExitPointMetricsCallback {

    private final ExitPointMetrics owner;
    private final ErrorProcessor errorProcessor;
    private final TransactionExitPointType exitPointType;

    public ExitPointMetricsCallback(ExitPointMetrics owner, ErrorProcessor errorProcessor, TransactionExitPointType exitPointType) {
        this.owner = owner;
        this.errorProcessor = errorProcessor;
        this.exitPointType = exitPointType;
    }
}
