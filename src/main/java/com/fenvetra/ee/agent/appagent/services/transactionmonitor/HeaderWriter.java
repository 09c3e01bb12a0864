package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Writes the correlation headers of an outgoing call into the headers of its message and gives
 * the header value that it wrote.
 */
public interface HeaderWriter {
}
