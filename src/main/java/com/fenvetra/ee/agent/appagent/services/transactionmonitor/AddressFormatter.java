package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

/**
 * Formats the remote address of a call into the name of its backend and puts the address parts
 * into the backend's identifying properties.
 */
public interface AddressFormatter {
    String formatAddress(Object remote, Map<String, String> toPersist, boolean ip, Logger logger);
}
