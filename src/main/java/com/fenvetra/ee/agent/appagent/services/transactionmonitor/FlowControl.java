package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

public final class FlowControl {
    public static int counter;
    public static int flag;

    private FlowControl() {
    }
}
