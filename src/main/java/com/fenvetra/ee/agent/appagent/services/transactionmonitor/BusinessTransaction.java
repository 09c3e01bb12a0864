package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

/**
 * A business transaction that the agent has named itself and that waits, while pending, for the
 * controller to register it.
 */
public class BusinessTransaction extends BusinessTransactionDefinition {
    private volatile boolean pending = true;

    public BusinessTransaction(long componentId, TransactionEntryPointType entryPointType, String internalName) {
        super(componentId, entryPointType, internalName);
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }
}
