package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics;

public class MetricLookupException extends RuntimeException {

    public MetricLookupException(String metricName) {
        super(metricName);
    }

    public MetricLookupException(String metricName, Throwable cause) {
        super(metricName, cause);
    }
}
