package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;

public final class ContextHelper {
    private ContextHelper() {
    }

    public static String getTransactionId(TransactionContext2 context) {
        return context == null ? null : context.getCorrelationId();
    }

    public static String getExitCallId(TransactionContext2 context) {
        return context == null ? null : context.getParentId();
    }
}
