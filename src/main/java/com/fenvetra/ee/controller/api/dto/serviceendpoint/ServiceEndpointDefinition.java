package com.fenvetra.ee.controller.api.dto.serviceendpoint;

import com.fenvetra.ee.controller.api.dto.AAppComponentConfigObject;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;

public class ServiceEndpointDefinition extends AAppComponentConfigObject implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private TransactionEntryPointType entryPointType;
    private CustomMatchPointDefinition matchPointRule;

    public TransactionEntryPointType getEntryPointType() {
        return this.entryPointType;
    }

    public CustomMatchPointDefinition getMatchPointRule() {
        return this.matchPointRule;
    }
}
