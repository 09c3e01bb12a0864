package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

/**
 * The correlating RMI exit call of the Spring RMI client classes; it also holds switches that the RMI
 * interceptors read.
 */
public class AgentFlags extends RmiCorrelationExitCall {

    public static volatile boolean active;

    public static volatile boolean enabled;
}
