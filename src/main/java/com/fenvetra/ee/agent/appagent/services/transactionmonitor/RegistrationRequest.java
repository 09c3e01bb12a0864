package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * A request to register the current thread's work as a continuation of a
 * transaction that started in another component, built from the incoming
 * correlation data.
 */
public class RegistrationRequest extends CorrelationContext {
    private String originSessionName;
    private String originSessionNameSuffix;
    private boolean interceptionSession;
    private String originSnapshotRequest;
    private boolean participant;
    private boolean disabled;
    private List<ComponentEntry> exitPoints = new ArrayList<ComponentEntry>();

    public String getOriginSessionName() {
        return originSessionName;
    }

    public void setOriginSessionName(String originSessionName) {
        this.originSessionName = originSessionName;
    }

    public String getOriginSessionNameSuffix() {
        return originSessionNameSuffix;
    }

    public void setOriginSessionNameSuffix(String originSessionNameSuffix) {
        this.originSessionNameSuffix = originSessionNameSuffix;
    }

    public boolean isInterceptionSession() {
        return interceptionSession;
    }

    public void setInterceptionSession(boolean interceptionSession) {
        this.interceptionSession = interceptionSession;
    }

    public String getOriginSnapshotRequest() {
        return originSnapshotRequest;
    }

    public void setOriginSnapshotRequest(String originSnapshotRequest) {
        this.originSnapshotRequest = originSnapshotRequest;
    }

    public boolean isParticipant() {
        return participant;
    }

    public void setParticipant(boolean participant) {
        this.participant = participant;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public List<ComponentEntry> getExitPoints() {
        return exitPoints;
    }

    public String getCurrentComponentName() {
        List<ComponentCall> calls = getCallStack();
        if (calls == null || calls.isEmpty()) {
            return null;
        }
        return calls.get(calls.size() - 1).getComponentId();
    }

    @Override
    public String toString() {
        return "RegistrationRequest[origin=" + originSessionName + ", suffix=" + originSessionNameSuffix
                + ", calls=" + getCallStack() + ", exitPoints=" + exitPoints + "]";
    }
}
