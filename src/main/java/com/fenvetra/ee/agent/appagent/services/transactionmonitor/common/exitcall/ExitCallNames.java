package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Names of custom activity exit calls: the correlation value that the called
 * side reads back to continue the transaction.
 */
public final class ExitCallNames {
    private ExitCallNames() {
    }

    public static String defaultName() {
        return CorrelationHeaderBuilder.emptyHeader();
    }

    public static String forContext(TransactionContext context, ExitCallContext exitCall) {
        if (!(context instanceof TransactionContext2) || exitCall == null) {
            return defaultName();
        }
        return CorrelationHeaderBuilder.createHeaderFromContext((TransactionContext2) context, exitCall);
    }

    public static String forSegment(TransactionContext context, int segmentIndex, String identifier) {
        if (!(context instanceof TransactionContext2)) {
            return defaultName();
        }
        String target = identifier != null ? identifier : String.valueOf(segmentIndex);
        return CorrelationHeaderBuilder.createHeader((TransactionContext2) context, TransactionExitPointType.CUSTOM,
                target, true);
    }
}
