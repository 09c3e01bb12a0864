package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;

/**
 * Names a backend by its URL without query string or fragment.
 */
public class UrlNamingStrategy implements BackendNamingStrategy {
    private final BackendIdentityOption option;

    public UrlNamingStrategy(BackendIdentityOption option) {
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
        int end = value.length();
        int query = value.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = value.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        return value.substring(0, end);
    }

    public NameValuePair[] getArguments() {
        return option.getNamingActions();
    }

    public NameValuePair[] getParameters() {
        return option.getNamingOptions();
    }
}
