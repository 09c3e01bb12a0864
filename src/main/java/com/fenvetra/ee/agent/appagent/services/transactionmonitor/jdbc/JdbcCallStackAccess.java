package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

/**
 * Token type of the package constructor of JdbcCallStack, whose no-argument constructor is private.
 */
final class JdbcCallStackAccess {
    private JdbcCallStackAccess() {
    }
}
