package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

public final class ServiceFlags {
    public static boolean toggle;

    private ServiceFlags() {
    }
}
