package com.fenvetra.ee.controller.api.dto.jmx;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class JMXAttributeDefinition implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private String mbeanAttributeName;
    private String metricName;
    private String fieldName;
    private String getterChain;
    private String metricAggregatorType;
    private String metricTimeRollupType;
    private String metricClusterRollupType;
    private String metricHoleHandlingType;

    public String getMbeanAttributeName() {
        return this.mbeanAttributeName;
    }

    public String getMetricName() {
        return this.metricName;
    }

    public String getFieldName() {
        return this.fieldName;
    }

    public String getGetterChain() {
        return this.getterChain;
    }

    public String getMetricAggregatorType() {
        return this.metricAggregatorType;
    }

    public String getMetricTimeRollupType() {
        return this.metricTimeRollupType;
    }

    public String getMetricClusterRollupType() {
        return this.metricClusterRollupType;
    }

    public String getMetricHoleHandlingType() {
        return this.metricHoleHandlingType;
    }

}
