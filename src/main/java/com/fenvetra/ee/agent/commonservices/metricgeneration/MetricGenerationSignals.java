package com.fenvetra.ee.agent.commonservices.metricgeneration;

public enum MetricGenerationSignals {
    REFRESH_REQUESTED
}
