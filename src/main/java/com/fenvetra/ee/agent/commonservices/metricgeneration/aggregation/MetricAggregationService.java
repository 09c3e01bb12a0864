package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricKey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the aggregators of the agent's metrics, by metric key.
 */
public class MetricAggregationService {

    protected final Map<MetricKey, MetricAggregator> aggregators = new ConcurrentHashMap<MetricKey, MetricAggregator>();

    public MetricAggregator findAggregator(MetricKey key) {
        return key == null ? null : aggregators.get(key);
    }

    public int size() {
        return aggregators.size();
    }

    public void resetAll() {
        for (MetricAggregator aggregator : aggregators.values()) {
            aggregator.reset();
        }
    }
}
