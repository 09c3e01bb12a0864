package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class TransactionFlowItemIdentifier implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private EntityDefinition entityDefinition;
    private long componentId;
    private boolean componentIdentifier = true;
    private long unresolvedBackendCallId;

    public long getComponentId() {
        return this.componentId;
    }

    public void setComponentId(long componentId) {
        this.componentId = componentId;
    }

    public void setComponentIdentifier(boolean componentIdentifier) {
        this.componentIdentifier = componentIdentifier;
    }

    public long getUnresolvedBackendCallId() {
        return this.unresolvedBackendCallId;
    }

    public void setUnresolvedBackendCallId(long unresolvedBackendCallId) {
        this.unresolvedBackendCallId = unresolvedBackendCallId;
    }

    public TransactionFlowItemIdentifier() {
    }

    public TransactionFlowItemIdentifier(EntityDefinition entityDefinition) {
        this.entityDefinition = entityDefinition;
    }
}
