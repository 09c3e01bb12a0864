package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class BackendIdentityOption implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private NameValuePair[] namingOptions;
    private NameValuePair[] namingActions;
    private boolean enabled = true;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public NameValuePair[] getNamingOptions() {
        return this.namingOptions;
    }

    public NameValuePair[] getNamingActions() {
        return this.namingActions;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public BackendIdentityOption() {
    }

    public BackendIdentityOption(String name, NameValuePair[] namingOptions, NameValuePair[] namingActions) {
        this(name, namingOptions, namingActions, true);
    }

    public BackendIdentityOption(String name, NameValuePair[] namingOptions, NameValuePair[] namingActions, boolean enabled) {
        this.name = name;
        this.namingOptions = namingOptions;
        this.namingActions = namingActions;
        this.enabled = enabled;
    }

    public BackendIdentityOption deepCopy() {
        return new BackendIdentityOption(this.name, copy(this.namingOptions), copy(this.namingActions), this.enabled);
    }

    private static NameValuePair[] copy(NameValuePair[] pairs) {
        if (pairs == null) {
            return null;
        }
        NameValuePair[] result = new NameValuePair[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            result[i] = new NameValuePair(pairs[i].getName(), pairs[i].getValue());
        }
        return result;
    }

    @Override
    public String toString() {
        return this.name + (this.enabled ? "" : " (disabled)");
    }
}
