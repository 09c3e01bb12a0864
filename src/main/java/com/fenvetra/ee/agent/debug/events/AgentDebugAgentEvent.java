package com.fenvetra.ee.agent.debug.events;

public class AgentDebugAgentEvent extends AgentDebugEvent {
    public AgentDebugAgentEvent(String type, Object... details) {
        super(type, details);
    }
}
