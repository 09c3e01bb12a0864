package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Registers the metric aggregators of the transaction monitor.
 */
public class MetricHandler {
}
