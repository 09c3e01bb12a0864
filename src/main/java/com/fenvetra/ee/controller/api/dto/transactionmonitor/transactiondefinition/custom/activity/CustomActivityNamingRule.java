package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class CustomActivityNamingRule implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private MethodInvocationDataGathererConfig payloadPointerConfig;
    private StringMatch[] includePackagesConfig;
    private StringMatch[] excludePackagesConfig;
    private StringMatch[] includeNames;
    private StringMatch[] excludeNames;

    public MethodInvocationDataGathererConfig getPayloadPointerConfig() {
        return this.payloadPointerConfig;
    }

    public void setPayloadPointerConfig(MethodInvocationDataGathererConfig payloadPointerConfig) {
        this.payloadPointerConfig = payloadPointerConfig;
    }

    public StringMatch[] getIncludePackagesConfig() {
        return this.includePackagesConfig;
    }

    public StringMatch[] getExcludePackagesConfig() {
        return this.excludePackagesConfig;
    }

    public StringMatch[] getIncludeNames() {
        return this.includeNames;
    }

    public StringMatch[] getExcludeNames() {
        return this.excludeNames;
    }

}
