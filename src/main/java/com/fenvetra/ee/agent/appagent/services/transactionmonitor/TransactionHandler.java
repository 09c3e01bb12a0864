package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The handler that an entry point monitor registers when it is instrumented.
 */
public class TransactionHandler extends MonitorHandler {
    public static int counter;

    public TransactionHandler(AgentContext context) {
        super(context);
    }
}
