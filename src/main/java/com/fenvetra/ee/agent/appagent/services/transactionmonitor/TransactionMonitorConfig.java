package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The discovery strategy of the Spring bean entry points: their business transactions are named
 * from the custom match point definitions alone.
 */
public class TransactionMonitorConfig extends DefaultDiscoveryStrategyResolver {
}
