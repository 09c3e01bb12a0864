package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;

/**
 * Names a backend by the whole value of one of its identity properties.
 */
public class PropertyNamingStrategy implements BackendNamingStrategy {
    private final BackendIdentityOption option;

    public PropertyNamingStrategy(BackendIdentityOption option) {
        this.option = option;
    }

    public String getName() {
        return option.getName();
    }

    public String getPropertyName() {
        return option.getName();
    }

    public boolean isActive() {
        return option.isEnabled();
    }

    public String getSeparator() {
        return BackendNamingRule.EMPTY;
    }

    public String createName(String value) {
        return value;
    }

    public NameValuePair[] getArguments() {
        return option.getNamingActions();
    }

    public NameValuePair[] getParameters() {
        return option.getNamingOptions();
    }
}
