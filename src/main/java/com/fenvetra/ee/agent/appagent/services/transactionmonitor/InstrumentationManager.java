package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The interceptors and instrumented methods known to the transaction
 * monitor.
 */
public class InstrumentationManager {
}
