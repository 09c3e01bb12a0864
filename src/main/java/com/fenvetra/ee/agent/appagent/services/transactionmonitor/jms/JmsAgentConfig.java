package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

/**
 * The configuration that the JMS transaction monitor reads from the entry point configurator that owns it.
 */
public interface JmsAgentConfig {
    MonitorConfig getMonitorConfig();
}
