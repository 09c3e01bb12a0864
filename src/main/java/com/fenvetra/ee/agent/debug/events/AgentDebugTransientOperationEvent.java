package com.fenvetra.ee.agent.debug.events;

public class AgentDebugTransientOperationEvent extends AgentDebugEvent {
    public AgentDebugTransientOperationEvent(String type, Object... details) {
        super(type, details);
    }
}
