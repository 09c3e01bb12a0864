package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataMatchCondition;

public class CustomActivityConfig implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private MethodInvocationDataMatchCondition targetCondition;
    private MethodInvocationDataMatchCondition parameterCondition;

    public MethodInvocationDataMatchCondition getTargetCondition() {
        return this.targetCondition;
    }

    public MethodInvocationDataMatchCondition getParameterCondition() {
        return this.parameterCondition;
    }

    public void setParameterCondition(MethodInvocationDataMatchCondition parameterCondition) {
        this.parameterCondition = parameterCondition;
    }
}
