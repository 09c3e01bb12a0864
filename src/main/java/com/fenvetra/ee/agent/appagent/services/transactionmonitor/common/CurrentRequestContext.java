package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * The request context of the current thread and why it may be purged.
 */
public final class CurrentRequestContext {
    public enum PurgeReason {
        ERROR,
        TIMEOUT,
        invalidAffinity
    }

    private CurrentRequestContext() {
    }
}
