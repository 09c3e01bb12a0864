package com.fenvetra.ee.agent.debug.events;

public class AgentDebugSnapshotEvent extends AgentDebugEvent {
    private String businessTransaction;
    private String diagSessionGuid;
    private String eventObject;

    public AgentDebugSnapshotEvent(String type, Object... details) {
        super(type, details);
    }

    public void setBusinessTransaction(String businessTransaction) {
        this.businessTransaction = businessTransaction;
    }

    public void setDiagSessionGuid(String diagSessionGuid) {
        this.diagSessionGuid = diagSessionGuid;
    }

    public void setEventObject(String eventObject) {
        this.eventObject = eventObject;
    }

    @Override
    public String toString() {
        return super.toString() + " bt=" + businessTransaction + " session=" + diagSessionGuid + " " + eventObject;
    }
}
