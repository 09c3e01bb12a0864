package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * How calls matched by one rule are shown and followed: their descriptor,
 * the depth of the name, whether they are a service call, whether the call
 * chain is kept, the numeric label, and for hand-offs the kind of hand-off
 * and whether the work joins the transaction that handed it off.
 */
public class ExitCallType {
    private String descriptor;
    private int depth;
    private boolean service;
    private boolean callChainEnabled;
    private NumericText numericText;
    private String label;
    private int order;
    private boolean async;
    private boolean active;

    public String getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(String descriptor) {
        this.descriptor = descriptor;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setService(boolean service) {
        this.service = service;
    }

    public boolean isCallChainEnabled() {
        return callChainEnabled;
    }

    public void setCallChainEnabled(boolean callChainEnabled) {
        this.callChainEnabled = callChainEnabled;
    }

    public void setNumericText(NumericText numericText) {
        this.numericText = numericText;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getType() {
        return order;
    }

    public void setFlag(boolean async) {
        this.async = async;
    }

    public boolean joinsExistingTransaction() {
        return !async;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public String toString() {
        return "ExitCallType[" + label + ", type=" + order + ", async=" + async + ", active=" + active + "]";
    }
}
