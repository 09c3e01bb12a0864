package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

/**
 * Writes the correlation headers of an outgoing call into the headers of its message and gives
 * the header value that it wrote.
 */
public interface HeaderWriter {
    String writeHeaders(Object target, Map<String, String> headers, boolean enabled, Logger logger);
}
