package com.fenvetra.ee.agent.debug.events;

public class AgentDebugEventsEvent extends AgentDebugEvent {
    public AgentDebugEventsEvent(String type, Object... details) {
        super(type, details);
    }
}
