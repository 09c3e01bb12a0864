package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

/**
 * A unit of JDBC instrumentation that is built on an instrumentation context and installs its own bindings.
 */
public interface ClassModule {
}
