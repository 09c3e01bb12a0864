package com.fenvetra.ee.agent.debug.events;

public class AgentDebugTSSEvent extends AgentDebugEvent {
    public AgentDebugTSSEvent(String type, Object... details) {
        super(type, details);
    }
}
