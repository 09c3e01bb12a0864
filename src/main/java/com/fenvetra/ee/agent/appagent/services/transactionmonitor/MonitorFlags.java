package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

public final class MonitorFlags {
    public static boolean alternateFlow;
    public static boolean enabled;

    private MonitorFlags() {
    }
}
