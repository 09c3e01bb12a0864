package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;

/**
 * Builds the correlation string of an exit call described by its exit call
 * information, for the transaction running on the current thread, at the
 * context's next call sequence number.
 */
public final class CorrelationStringBuilder {

    private CorrelationStringBuilder() {
    }

    public static String build(TransactionContext context, ExitCallInfo exitCall) {
        TransactionContext2 transaction = TransactionMonitorService.getTransactionMonitor() != null
                ? TransactionMonitorService.getTransactionMonitor().getCurrentTransaction() : null;
        if (context == null || exitCall == null || transaction == null) {
            return CorrelationHeaderBuilder.emptyHeader();
        }
        return CorrelationHeaderBuilder.createHeaderForSequence(transaction, exitCall.getExitPointType(),
                exitCall.getCorrelationKey(), context.incrementCallSequence(), false);
    }
}
