package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

/**
 * Hands a newly seen JDBC result set class to the dynamic class tracker.
 */
class ResultSetCallback extends StatementCallback {

    ResultSetCallback(JdbcDynamicClassTracker tracker) {
        super(tracker);
    }

    @Override
    void onClassUsed(String className) {
        tracker.registerResultSet(className);
    }
}
