package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The discovery strategy of the ASP.NET entry points: their business transactions are named from
 * the custom match point definitions and the naming scheme that the controller selects.
 */
public class ConfigHolder extends DefaultDiscoveryStrategyResolver {
}
