package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The handler that a monitor of continuing transactions registers when it is instrumented.
 */
public class ContinuingTransaction extends MonitorHandler {
    public static int flowCounter;

    public ContinuingTransaction(AgentContext context) {
        super(context);
    }
}
