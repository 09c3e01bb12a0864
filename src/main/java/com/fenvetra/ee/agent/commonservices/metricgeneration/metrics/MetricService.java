package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;

public interface MetricService {

    MetricAggregator getAggregator(MetricKey key) throws MetricLookupException;
}
