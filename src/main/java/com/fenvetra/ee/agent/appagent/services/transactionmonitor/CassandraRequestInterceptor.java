package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The Cassandra exit point of the request methods of the Cassandra client classes that the
 * transaction match point instrumenter binds by key: a generic Cassandra exit call.
 */
public class CassandraRequestInterceptor extends CassandraGenericExitInterceptor {
}
