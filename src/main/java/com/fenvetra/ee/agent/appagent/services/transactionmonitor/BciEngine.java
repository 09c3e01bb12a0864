package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The instrumentation engine as seen from the transaction monitor.
 */
public class BciEngine {
}
