package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

/**
 * Tells whether the match point configuration of the JMS entry points turns their monitoring on.
 */
public interface MonitorConfig {
    boolean isEnabled();
}
