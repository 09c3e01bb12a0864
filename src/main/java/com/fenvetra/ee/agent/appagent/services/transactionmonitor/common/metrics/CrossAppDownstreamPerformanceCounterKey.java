package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

/**
 * The kinds of metric that a cross-application call reports downstream.
 */
public final class CrossAppDownstreamPerformanceCounterKey {

    public enum MetricType {
        APP_SUMMARY_FOR_COMPONENT,
        APP_SUMMARY_CROSS_APP,
        BT_METRIC_FOR_UPSTREAM_BT_ASYNC,
        BT_METRIC_FOR_DOWNSTREAM_BT_SYNC,
        BT_METRIC_FOR_DOWNSTREAM_BT_ASYNC
    }

    private CrossAppDownstreamPerformanceCounterKey() {
    }
}
