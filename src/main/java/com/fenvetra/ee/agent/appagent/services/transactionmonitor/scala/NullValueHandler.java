package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

/**
 * Renders values as text, an absent value as the empty string.
 */
final class NullValueHandler extends AgentRuntimeSettings {

    @Override
    public String toText(Object value) {
        return value == null ? "" : String.valueOf(value);
    }
}
