package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class BackendDiscoveryCondition implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private String identityName;
    private StringMatch match;

    public BackendDiscoveryCondition() {
    }

    public String getIdentityName() {
        return this.identityName;
    }

    public StringMatch getMatch() {
        return this.match;
    }
}
