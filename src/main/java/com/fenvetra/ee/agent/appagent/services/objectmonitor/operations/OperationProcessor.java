package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

/**
 * Carries out the agent operations of a kind and reports their status.
 */
public interface OperationProcessor {
}
