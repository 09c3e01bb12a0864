package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

public final class ControlState {
    public static boolean flag;

    private ControlState() {
    }
}
