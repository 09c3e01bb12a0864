package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class MethodInvocationDataMatchCondition implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private MethodInvocationDataGathererConfig methodDataGathererConfig;
    private StringMatch match;

    public MethodInvocationDataGathererConfig getMethodDataGathererConfig() {
        return this.methodDataGathererConfig;
    }

    public void setMethodDataGathererConfig(MethodInvocationDataGathererConfig methodDataGathererConfig) {
        this.methodDataGathererConfig = methodDataGathererConfig;
    }

    public StringMatch getMatch() {
        return this.match;
    }

    public void setMatch(StringMatch match) {
        this.match = match;
    }
}
