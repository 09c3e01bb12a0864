package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

/**
 * Renders a value read from a Scala request as the text the agent records.
 */
public abstract class AgentRuntimeSettings {

    public abstract String toText(Object value);
}
