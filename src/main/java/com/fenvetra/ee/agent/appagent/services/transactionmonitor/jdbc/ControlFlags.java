package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

/**
 * Flow switch of the JDBC connection info: when set, a connection's cached id and URL are looked up again.
 */
final class ControlFlags {
    static volatile boolean toggle;

    private ControlFlags() {
    }
}
