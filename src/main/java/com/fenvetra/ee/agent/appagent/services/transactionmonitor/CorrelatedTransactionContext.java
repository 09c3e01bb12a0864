package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * A transaction that an incoming custom correlation value continued: its identifier, whether it is
 * kept alive past the call, and the link of its snapshot to the node of the call graph it joined.
 */
public interface CorrelatedTransactionContext {
    String getIdentifier();

    void setKeepAlive(boolean keepAlive);

    SnapshotLink getSnapshotLink();
}
