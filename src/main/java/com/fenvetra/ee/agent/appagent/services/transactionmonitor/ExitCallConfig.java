package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Bound by the transaction match point instrumenter to the method that selects the keyspace of a
 * Cassandra client: it keeps the keyspace that the later exit calls are named with.
 */
public class ExitCallConfig extends CassandraSetKeyspaceInterceptor {
}
