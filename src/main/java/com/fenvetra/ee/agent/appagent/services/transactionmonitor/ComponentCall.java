package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * One hop of a correlated call chain: the component that made the call and the
 * component that received it.
 */
public class ComponentCall {
    private final String callerComponentId;
    private String componentId;

    public ComponentCall(String callerComponentId, String componentId) {
        this.callerComponentId = callerComponentId;
        this.componentId = componentId;
    }

    public String getComponentId() {
        return componentId;
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    @Override
    public String toString() {
        return callerComponentId + "->" + componentId;
    }
}
