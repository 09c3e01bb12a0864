package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.ThrowableSnapshot;

final class ErrorIdGenerator {

    private ErrorIdGenerator() {
    }

    static int hashOf(ThrowableSnapshot throwable) {
        int hash = 1;
        for (ThrowableSnapshot t = throwable; t != null; t = t.getCause()) {
            hash = 31 * hash + t.getClassName().hashCode();
            hash = 31 * hash + StackTraceHasher.hashStackTrace(t.getStackTrace());
        }
        return hash;
    }
}
