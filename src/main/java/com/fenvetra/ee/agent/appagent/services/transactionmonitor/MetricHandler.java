package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.AggregatorProvider;

/**
 * Registers the metric aggregators of the transaction monitor, one per metric key.
 */
public class MetricHandler extends AggregatorProvider {
}
