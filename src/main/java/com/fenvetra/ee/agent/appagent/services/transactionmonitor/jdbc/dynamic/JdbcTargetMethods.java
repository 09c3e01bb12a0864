package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

/**
 * The prepared statement methods that the dynamic discovery instruments on a newly found prepared statement class.
 */
final class JdbcTargetMethods {
    private static final String PREPARED_STATEMENT = "java.sql.PreparedStatement";
    private static final String[] NO_PARAMETERS = {};

    private JdbcTargetMethods() {
    }

    static JdbcRuleFactory.Rules statementMethods() {
        return new JdbcRuleFactory.Rules()
                .add(PREPARED_STATEMENT, "execute", NO_PARAMETERS)
                .add(PREPARED_STATEMENT, "executeQuery", NO_PARAMETERS)
                .add(PREPARED_STATEMENT, "executeUpdate", NO_PARAMETERS)
                .add(PREPARED_STATEMENT, "executeLargeUpdate", NO_PARAMETERS);
    }

    static JdbcRuleFactory.Rules closeMethods() {
        return new JdbcRuleFactory.Rules().add(PREPARED_STATEMENT, "close", NO_PARAMETERS);
    }

    static JdbcRuleFactory.Rules addBatchMethods() {
        return new JdbcRuleFactory.Rules().add(PREPARED_STATEMENT, "addBatch", NO_PARAMETERS);
    }

    static JdbcRuleFactory.Rules updateBatchMethods() {
        return new JdbcRuleFactory.Rules()
                .add(PREPARED_STATEMENT, "executeBatch", NO_PARAMETERS)
                .add(PREPARED_STATEMENT, "executeLargeBatch", NO_PARAMETERS);
    }
}
