package com.fenvetra.ee.controller.api.dto.transientoperations;

import com.fenvetra.ee.controller.api.dto.RawMetricValue;

import java.util.Date;

public class StreamingMetricData implements ITransientOperationResult {
    private static final long serialVersionUID = 1L;
    private long metricId;
    private String metricName;
    private String type;
    private Date timeStamp;
    private RawMetricValue rawMetricValue;

    public void setMetricId(long metricId) {
        this.metricId = metricId;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setRawMetricValue(RawMetricValue rawMetricValue) {
        this.rawMetricValue = rawMetricValue;
    }
}
