package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

/**
 * The type of the value handler that the Scala transaction monitor helper keeps.
 */
public abstract class AgentRuntimeSettings {
}
