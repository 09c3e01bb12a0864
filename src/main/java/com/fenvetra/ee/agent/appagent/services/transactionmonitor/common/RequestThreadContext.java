package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * A request context bound to a thread that can be purged.
 */
public interface RequestThreadContext {
    void purge(CurrentRequestContext.PurgeReason reason);
}
