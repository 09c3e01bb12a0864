package com.fenvetra.ee.agent.debug.events;

import java.util.ArrayList;

public class AgentDebugBTRegistrationEvent extends AgentDebugEvent {
    private ArrayList applicationDiagnosticDatas;
    private String requestPayload;

    public AgentDebugBTRegistrationEvent(String type, Object... details) {
        super(type, details);
    }

    public void setApplicationDiagnosticDatas(ArrayList applicationDiagnosticDatas) {
        this.applicationDiagnosticDatas = applicationDiagnosticDatas;
    }

    public void setRequestPayload(String requestPayload) {
        this.requestPayload = requestPayload;
    }

    @Override
    public String toString() {
        return super.toString() + " diagnostics=" + applicationDiagnosticDatas + " request=" + requestPayload;
    }
}
