package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The discovery strategy of an entry point monitor whose transactions are named from the custom
 * match point definitions alone.
 */
public class DefaultTransactionMonitorConfig extends DefaultDiscoveryStrategyResolver {
}
