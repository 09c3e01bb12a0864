package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorXmlStore;

/**
 * Hands a newly seen JDBC statement class to the dynamic class tracker.
 */
class StatementCallback {
    protected final JdbcDynamicClassTracker tracker;

    StatementCallback(JdbcDynamicClassTracker tracker) {
        this.tracker = tracker;
    }

    void onClassUsed(String className) {
        tracker.registerStatement(className);
    }

    TransactionMonitorXmlStore getXmlStore() {
        return tracker.getXmlStore();
    }
}
