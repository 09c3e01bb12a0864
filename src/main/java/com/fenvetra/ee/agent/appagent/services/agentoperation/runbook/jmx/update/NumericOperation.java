package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

/**
 * Marks the adjusters that add to and subtract from a numeric attribute within a limit.
 */
public interface NumericOperation {
}
