package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Correlation data carried from one component to the next: the chain of
 * component calls and the correlation string sent downstream.
 */
public class CorrelationContext {
    private List<ComponentCall> callStack = new ArrayList<ComponentCall>();
    private String correlationString;
    private boolean suffixed;

    public List<ComponentCall> getCallStack() {
        return callStack;
    }

    public void setCallStack(List<ComponentCall> callStack) {
        this.callStack = callStack;
    }

    public String getCorrelationString() {
        return correlationString;
    }

    public void setCorrelationString(String correlationString) {
        this.correlationString = correlationString;
    }

    public boolean isSuffixed() {
        return suffixed;
    }

    public void setSuffixed(boolean suffixed) {
        this.suffixed = suffixed;
    }
}
