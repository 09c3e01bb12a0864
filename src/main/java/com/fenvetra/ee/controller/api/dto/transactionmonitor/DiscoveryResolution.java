package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class DiscoveryResolution implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private String value;

    private DiscoveryResolution(String value) {
        this.value = value;
    }

    public static DiscoveryResolution fromString(String value) {
        return value == null || value.trim().length() == 0 ? null : new DiscoveryResolution(value.trim());
    }

    @Override
    public String toString() {
        return this.value;
    }
}
