package com.fenvetra.ee.controller.api.dto.serviceendpoint;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig;

public class ServiceEndpointMatchConfig implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private boolean enabled;
    private TransactionEntryPointType entryPointType;
    private MatchPointDiscoveryConfig discoveryConfig;

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public TransactionEntryPointType getEntryPointType() {
        return this.entryPointType;
    }

    public MatchPointDiscoveryConfig getDiscoveryConfig() {
        return this.discoveryConfig;
    }

}
