package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The handler that a scheduled transaction monitor registers when it is instrumented.
 */
public class TransactionMonitorTask extends MonitorHandler {
    public static int mode;

    public TransactionMonitorTask(AgentContext context) {
        super(context);
    }
}
