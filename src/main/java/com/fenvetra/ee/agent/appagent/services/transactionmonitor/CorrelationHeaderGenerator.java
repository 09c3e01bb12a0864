package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Makes the correlation headers that exit points put on outgoing messages.
 */
public class CorrelationHeaderGenerator {

    public String createHeader(TransactionContext2 transaction, TransactionExitPointType exitPointType,
            Object transactionId, String requestGuid, boolean anonymous, String transactionName) {
        if (transaction == null) {
            return createDefaultHeader();
        }
        return CorrelationHeaderBuilder.createHeader(transaction, exitPointType, transactionName, !anonymous);
    }

    public String createDefaultHeader() {
        return CorrelationHeaderBuilder.createDefaultHeader();
    }
}
