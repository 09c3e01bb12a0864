package com.fenvetra.ee.agent.debug.events;

public class AgentDebugConfigEvent extends AgentDebugEvent {
    public AgentDebugConfigEvent(String type, Object... details) {
        super(type, details);
    }
}
