package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

/**
 * The value handler that the Scala transaction monitor helper keeps.
 */
final class NullValueHandler extends AgentRuntimeSettings {
}
