package com.fenvetra.ee.agent.debug.events;

public class AgentDebugTransactionEvent extends AgentDebugEvent {
    public AgentDebugTransactionEvent(String type, Object... details) {
        super(type, details);
    }
}
