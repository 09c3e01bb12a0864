package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

/**
 * Token type of the package constructor of the console print hooks, whose no-argument constructor is private.
 */
final class JdbcHookAccess {
    private JdbcHookAccess() {
    }
}
