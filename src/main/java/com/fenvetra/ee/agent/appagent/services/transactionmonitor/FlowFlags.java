package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

public final class FlowFlags {
    public static boolean skipLoops;

    private FlowFlags() {
    }
}
