package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

/**
 * A business transaction defined by its name, entry point and match criteria, as the asynchronous
 * parts of a transaction refer to it.
 */
public class BusinessTransactionDefinition extends BusinessTransaction2 {

    public BusinessTransactionDefinition(long componentId, TransactionEntryPointType entryPointType,
            String internalName) {
        super(componentId, entryPointType, internalName);
    }
}
