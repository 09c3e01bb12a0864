package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

public class CustomActivity implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private MethodInvocationDataGathererConfig gathererConfig;
    private POJOMatchType matchType;
    private String matchValue;

    public MethodInvocationDataGathererConfig getGathererConfig() {
        return this.gathererConfig;
    }

    public POJOMatchType getMatchType() {
        return this.matchType;
    }

    public String getMatchValue() {
        return this.matchValue;
    }

}
