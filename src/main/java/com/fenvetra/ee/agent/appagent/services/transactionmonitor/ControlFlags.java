package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

public final class ControlFlags {
    public static int mode;

    private ControlFlags() {
    }
}
