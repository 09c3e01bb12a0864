package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

public final class ServiceNameGuard {
    public static int value;

    private ServiceNameGuard() {
    }
}
