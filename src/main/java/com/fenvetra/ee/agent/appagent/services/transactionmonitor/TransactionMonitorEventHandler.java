package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The handler that the default transaction monitor service registers when it is instrumented.
 */
public class TransactionMonitorEventHandler extends MonitorHandler {
    public TransactionMonitorEventHandler(AgentContext context) {
        super(context);
    }
}
