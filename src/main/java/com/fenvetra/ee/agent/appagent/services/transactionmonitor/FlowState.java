package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

public final class FlowState {
    public static int level;

    private FlowState() {
    }
}
