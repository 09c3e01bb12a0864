package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The listener that an entry point monitor of another agent's platform registers when it starts.
 */
public class MonitorListener extends MonitorHandler {
    public MonitorListener(AgentContext context) {
        super(context);
    }
}
