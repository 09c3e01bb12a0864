package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Processes the entries queued for background cleanup.
 */
public interface TraceEntryProcessor extends TraceProvider {
}
