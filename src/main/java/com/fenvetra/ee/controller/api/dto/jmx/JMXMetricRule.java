package com.fenvetra.ee.controller.api.dto.jmx;

import com.fenvetra.ee.controller.api.dto.APersistentObject;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class JMXMetricRule extends APersistentObject implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private String metricCategory;
    private String domain;
    private String beanName;
    private String instanceIdentifier;
    private String instanceName;
    private boolean enabled = true;
    private boolean exclude;
    private long lastUpdated;
    private MBeanQuery mbeanQuery;
    private JMXAttributeDefinition[] attributeDefinitions;

    public String getMetricCategory() {
        return this.metricCategory;
    }

    public String getDomain() {
        return this.domain;
    }

    public String getBeanName() {
        return this.beanName;
    }

    public String getInstanceIdentifier() {
        return this.instanceIdentifier;
    }

    public String getInstanceName() {
        return this.instanceName;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isExclude() {
        return this.exclude;
    }

    public long getLastUpdated() {
        return this.lastUpdated;
    }

    public MBeanQuery getMbeanQuery() {
        return this.mbeanQuery;
    }

    public JMXAttributeDefinition[] getAttributeDefinitions() {
        return this.attributeDefinitions;
    }

}
