package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.ThreadLocalStore;

/**
 * Statement tracker that a tracker hands out over its own thread store; unlike the registering tracker it records.
 */
class CommandFileProcessor extends JdbcTransactionTracker {

    CommandFileProcessor(ThreadLocalStore<JdbcStatementCache> threadStore) {
        super(threadStore);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
