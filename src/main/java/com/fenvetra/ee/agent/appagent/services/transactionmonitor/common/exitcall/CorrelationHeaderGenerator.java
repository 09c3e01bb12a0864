package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Correlation header generator for exit interceptors which only hold the
 * transaction: the header describes the transaction's current exit call, or,
 * when there is none, an HTTP exit call to the agent.
 */
public class CorrelationHeaderGenerator extends com.fenvetra.ee.agent.appagent.services.transactionmonitor.CorrelationHeaderGenerator {

    private final TransactionExitPointType defaultExitPointType;

    public CorrelationHeaderGenerator() {
        this(TransactionExitPointType.HTTP);
    }

    public CorrelationHeaderGenerator(TransactionExitPointType defaultExitPointType) {
        this.defaultExitPointType = defaultExitPointType;
    }

    /**
     * @return the correlation header to put on an outgoing call of
     *         {@code transaction}; the default header when there is no transaction
     */
    public String generate(TransactionContext2 transaction) {
        if (transaction == null) {
            return createDefaultHeader();
        }
        ExitCallContext call = transaction.getCurrentExitCall();
        if (call != null) {
            return CorrelationHeaderBuilder.createHeaderFromContext(transaction, call);
        }
        return CorrelationHeaderBuilder.createHeader(transaction, defaultExitPointType, null, true);
    }
}
