package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.AAppComponentConfigObject;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class BackendDiscoveryConfig extends AAppComponentConfigObject implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private String exitPointType;
    private String exitPointSubType;
    private BackendIdentityOption[] identityOptions;
    private BackendDiscoveryCondition[] discoveryConditions;
    private boolean discoveryEnabled;
    private boolean correlationEnabled;
    private boolean supportsCorrelation;
    private int priority;

    public String getExitPointType() {
        return this.exitPointType;
    }

    public void setExitPointType(String exitPointType) {
        this.exitPointType = exitPointType;
    }

    public String getExitPointSubType() {
        return this.exitPointSubType;
    }

    public void setExitPointSubType(String exitPointSubType) {
        this.exitPointSubType = exitPointSubType;
    }

    public BackendIdentityOption[] getIdentityOptions() {
        return this.identityOptions;
    }

    public void setIdentityOptions(BackendIdentityOption[] identityOptions) {
        this.identityOptions = identityOptions;
    }

    public BackendDiscoveryCondition[] getDiscoveryConditions() {
        return this.discoveryConditions;
    }

    public void setDiscoveryConditions(BackendDiscoveryCondition[] discoveryConditions) {
        this.discoveryConditions = discoveryConditions;
    }

    public boolean isDiscoveryEnabled() {
        return this.discoveryEnabled;
    }

    public void setDiscoveryEnabled(boolean discoveryEnabled) {
        this.discoveryEnabled = discoveryEnabled;
    }

    public boolean isCorrelationEnabled() {
        return this.correlationEnabled;
    }

    public void setCorrelationEnabled(boolean correlationEnabled) {
        this.correlationEnabled = correlationEnabled;
    }

    public boolean isSupportsCorrelation() {
        return this.supportsCorrelation;
    }

    public void setSupportsCorrelation(boolean supportsCorrelation) {
        this.supportsCorrelation = supportsCorrelation;
    }

    public int getPriority() {
        return this.priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public BackendDiscoveryConfig() {
    }

    public BackendDiscoveryConfig(String name, String exitPointType, BackendIdentityOption[] identityOptions,
                                  boolean discoveryEnabled, boolean correlationEnabled, boolean supportsCorrelation) {
        this(name, exitPointType, null, identityOptions, discoveryEnabled, correlationEnabled, supportsCorrelation);
    }

    public BackendDiscoveryConfig(String name, String exitPointType, String exitPointSubType, BackendIdentityOption[] identityOptions,
                                  boolean discoveryEnabled, boolean correlationEnabled, boolean supportsCorrelation) {
        setName(name);
        this.exitPointType = exitPointType;
        this.exitPointSubType = exitPointSubType;
        this.identityOptions = identityOptions;
        this.discoveryEnabled = discoveryEnabled;
        this.correlationEnabled = correlationEnabled;
        this.supportsCorrelation = supportsCorrelation;
    }

    public void deepCopy(BackendDiscoveryConfig copy) {
        super.deepCopy(copy);
        copy.setExitPointType(this.exitPointType);
        copy.setExitPointSubType(this.exitPointSubType);
        if (this.identityOptions != null) {
            BackendIdentityOption[] options = new BackendIdentityOption[this.identityOptions.length];
            for (int i = 0; i < options.length; i++) {
                options[i] = this.identityOptions[i].deepCopy();
            }
            copy.setIdentityOptions(options);
        }
        copy.setDiscoveryConditions(this.discoveryConditions == null ? null : this.discoveryConditions.clone());
        copy.setDiscoveryEnabled(this.discoveryEnabled);
        copy.setCorrelationEnabled(this.correlationEnabled);
        copy.setSupportsCorrelation(this.supportsCorrelation);
        copy.setPriority(this.priority);
    }

    @Override
    public String toString() {
        return "BackendDiscoveryConfig[" + getName() + ", " + this.exitPointType
                + (this.exitPointSubType == null ? "" : "/" + this.exitPointSubType) + ", discovery=" + this.discoveryEnabled + "]";
    }
}
