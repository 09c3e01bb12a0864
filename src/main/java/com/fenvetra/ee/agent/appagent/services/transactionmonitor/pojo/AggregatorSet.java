package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The metric aggregators of one information point: calls, duration and errors, and its custom
 * response time and calls-per-minute metrics by name.
 */
public class AggregatorSet {
    public final MetricAggregator callCountAggregator;
    public final MetricAggregator durationAggregator;
    public final MetricAggregator errorCountAggregator;
    private final Map<String, MetricAggregator> responseTimeAggregators;
    private final Map<String, MetricAggregator> callsPerMinAggregators = new ConcurrentHashMap<String, MetricAggregator>();

    public AggregatorSet(MetricAggregator callCountAggregator, MetricAggregator durationAggregator,
                         Map<String, MetricAggregator> responseTimeAggregators, MetricAggregator errorCountAggregator) {
        this.callCountAggregator = callCountAggregator;
        this.durationAggregator = durationAggregator;
        this.errorCountAggregator = errorCountAggregator;
        this.responseTimeAggregators = responseTimeAggregators != null ? responseTimeAggregators
                : new ConcurrentHashMap<String, MetricAggregator>();
    }

    public MetricAggregator getResponseTimeAggregator(String metricName) {
        return responseTimeAggregators.get(metricName);
    }

    public void putResponseTimeAggregator(String metricName, MetricAggregator aggregator) {
        responseTimeAggregators.put(metricName, aggregator);
    }

    public MetricAggregator getCallsPerMinAggregator(String metricName) {
        return callsPerMinAggregators.get(metricName);
    }

    public void putCallsPerMinAggregator(String metricName, MetricAggregator aggregator) {
        callsPerMinAggregators.put(metricName, aggregator);
    }
}
