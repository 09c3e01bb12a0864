package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Marks what is pushed on a transaction's marker stack: the interceptor or
 * record under which the transaction's exit calls are being made.
 */
public interface ExitCallMarker {
}
