package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;

/**
 * How the hotspot tracking of a transaction collects its call stacks.
 */
public final class CallstackPolicy {

    private CallstackPolicy() {
    }

    public static boolean isDeepCapture(TransactionContext3 context) {
        return context != null && context.isSampled();
    }

    public static boolean isSingleBTStacks(TransactionContext3 context) {
        return context == null || !context.hasSecondary();
    }
}
