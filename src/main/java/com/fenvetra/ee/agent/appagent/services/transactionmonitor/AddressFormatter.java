package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Formats the remote address of a call into the name of its backend and puts the address parts
 * into the backend's identifying properties.
 */
public interface AddressFormatter {
}
