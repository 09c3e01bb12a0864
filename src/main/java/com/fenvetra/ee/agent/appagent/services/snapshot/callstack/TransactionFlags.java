package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;

/**
 * What a transaction's collection level lets the call stack sampler take from each frame.
 */
final class TransactionFlags {

    static final int ARGUMENTS_LEVEL = 2;
    static final int LOCALS_LEVEL = 3;

    private TransactionFlags() {
    }

    static boolean shouldCollectArguments(TransactionContext3 context) {
        return context != null && context.getLevel() >= ARGUMENTS_LEVEL;
    }

    static boolean shouldCollectLocals(TransactionContext3 context) {
        return context != null && context.getLevel() >= LOCALS_LEVEL;
    }
}
