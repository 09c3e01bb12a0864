package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.AggregatorProvider;

/**
 * The three aggregators of an exit point: average response time, calls per
 * minute and errors per minute.
 */
public class ExitPointMetricSet {

    private final MetricAggregator responseTimeAggregator;
    private final MetricAggregator callsAggregator;
    private final MetricAggregator errorsAggregator;
    private final ExitPointMetricsCallback callback;
    private volatile boolean registered = true;

    public ExitPointMetricSet(MetricAggregator responseTimeAggregator, MetricAggregator callsAggregator,
                              MetricAggregator errorsAggregator, ExitPointMetricsCallback callback) {
        this.responseTimeAggregator = responseTimeAggregator;
        this.callsAggregator = callsAggregator;
        this.errorsAggregator = errorsAggregator;
        this.callback = callback;
    }

    public MetricAggregator getResponseTimeAggregator() {
        return responseTimeAggregator;
    }

    public MetricAggregator getCallsAggregator() {
        return callsAggregator;
    }

    public MetricAggregator getErrorsAggregator() {
        return errorsAggregator;
    }

    /**
     * The set is dropped by its owner: clear what the aggregators hold so
     * nothing more is reported through them.
     */
    public void unregister(AggregatorProvider provider) {
        if (!registered) {
            return;
        }
        registered = false;
        resetAggregator(responseTimeAggregator);
        resetAggregator(callsAggregator);
        resetAggregator(errorsAggregator);
    }

    private static void resetAggregator(MetricAggregator aggregator) {
        if (aggregator != null) {
            aggregator.reset();
        }
    }
}
