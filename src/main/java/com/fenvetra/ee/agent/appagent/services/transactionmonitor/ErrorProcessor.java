package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Marks the parts of the transaction monitor that take part in processing
 * and reporting errors.
 */
public interface ErrorProcessor {
}
