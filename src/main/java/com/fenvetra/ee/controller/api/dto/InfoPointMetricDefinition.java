package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

public class InfoPointMetricDefinition implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private long metricId;
    private String name;
    private MetricTimeRollupType metricTimeRollupType = MetricTimeRollupType.AVERAGE;
    private MethodInvocationDataGathererConfig methodDataGathererConfig;

    public long getMetricId() {
        return this.metricId;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MetricTimeRollupType getMetricTimeRollupType() {
        return this.metricTimeRollupType;
    }

    public MethodInvocationDataGathererConfig getMethodDataGathererConfig() {
        return this.methodDataGathererConfig;
    }
}
