package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * Marks the web service set-up classes that only register interceptors and keep no state of their own.
 */
public interface NullHandler {
}
