package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class TransactionMatchPointConfig implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private boolean enabled;
    private MatchPointDiscoveryConfig discoveryConfig;
    private TransactionEntryPointType entryPointType;

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public MatchPointDiscoveryConfig getDiscoveryConfig() {
        return this.discoveryConfig;
    }

    public TransactionEntryPointType getEntryPointType() {
        return this.entryPointType;
    }

    public void setEntryPointType(TransactionEntryPointType entryPointType) {
        this.entryPointType = entryPointType;
    }

    private Set<CustomMatchPointDefinition> customDefinitions = new LinkedHashSet<CustomMatchPointDefinition>();

    public TransactionMatchPointConfig() {
    }

    public TransactionMatchPointConfig(boolean enabled, MatchPointDiscoveryConfig discoveryConfig, Set<CustomMatchPointDefinition> customDefinitions) {
        this.enabled = enabled;
        this.discoveryConfig = discoveryConfig;
        if (customDefinitions != null) {
            this.customDefinitions.addAll(customDefinitions);
        }
    }

    public Set<CustomMatchPointDefinition> getCustomDefinitions() {
        return this.customDefinitions;
    }

    public ArrayList<CustomMatchPointDefinition> getCustomMatchPointDefinitionsAsArrayList() {
        return new ArrayList<CustomMatchPointDefinition>(this.customDefinitions);
    }

    public void addCustomMatchPointDefinition(CustomMatchPointDefinition definition) {
        this.customDefinitions.add(definition);
    }

    @Override
    public String toString() {
        return "TransactionMatchPointConfig[" + this.entryPointType + ", enabled=" + this.enabled + ", discovery=" + this.discoveryConfig
                + ", custom=" + this.customDefinitions + "]";
    }
}
