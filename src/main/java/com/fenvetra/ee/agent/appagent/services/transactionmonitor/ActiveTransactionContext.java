package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.snapshot.Candidate;

/**
 * The transaction running on the current thread as the asynchronous timing reporter sees it: its
 * business transaction, whether it stalled and its snapshot candidate.
 */
public interface ActiveTransactionContext {
    BusinessTransaction2 getTimingContext();

    boolean isStalled();

    String getStallMessage();

    Candidate getSnapshotCandidate();
}
