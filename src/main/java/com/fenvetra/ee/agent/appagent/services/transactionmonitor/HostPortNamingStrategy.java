package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;

/**
 * Names a backend by the host and port of the address it is reached at.
 */
public class HostPortNamingStrategy implements BackendNamingStrategy {
    private final BackendIdentityOption option;

    public HostPortNamingStrategy(BackendIdentityOption option) {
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
        if (value == null) {
            return null;
        }
        String address = value;
        int scheme = address.indexOf("://");
        if (scheme >= 0) {
            address = address.substring(scheme + 3);
        }
        int path = address.indexOf('/');
        if (path >= 0) {
            address = address.substring(0, path);
        }
        int user = address.lastIndexOf('@');
        if (user >= 0) {
            address = address.substring(user + 1);
        }
        return address;
    }

    public NameValuePair[] getArguments() {
        return option.getNamingActions();
    }

    public NameValuePair[] getParameters() {
        return option.getNamingOptions();
    }
}
