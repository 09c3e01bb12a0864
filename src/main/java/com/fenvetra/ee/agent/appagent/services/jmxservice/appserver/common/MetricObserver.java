package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

/**
 * Told each value reported for the metric of a JMX attribute.
 */
public interface MetricObserver {

    void onMetricReported(String metricPath, long value);
}
