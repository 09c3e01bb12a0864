package com.fenvetra.ee.agent.debug.events;

public class AgentDebugTransformationEvent extends AgentDebugEvent {
    public AgentDebugTransformationEvent(String type, Object... details) {
        super(type, details);
    }
}
