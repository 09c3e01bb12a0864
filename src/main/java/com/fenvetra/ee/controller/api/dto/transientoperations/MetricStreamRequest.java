package com.fenvetra.ee.controller.api.dto.transientoperations;

public class MetricStreamRequest implements ITransientOperationParameters {
    private static final long serialVersionUID = 1L;
    private String metricPath;
    private Long metricId;

    public String getMetricPath() {
        return this.metricPath;
    }

    public Long getMetricId() {
        return this.metricId;
    }
}
