package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

/**
 * Shared notions of transaction correlation.
 */
public final class TransactionCorrelator {

    private TransactionCorrelator() {
    }

    /** Whether self-service correlation is on, once it has been determined. */
    public enum SelfServiceStatus {
        UNDETERMINED,
        ENABLED,
        DISABLED;
    }
}
