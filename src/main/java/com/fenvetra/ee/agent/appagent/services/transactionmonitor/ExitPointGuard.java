package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

public final class ExitPointGuard {
    public static int value;

    private ExitPointGuard() {
    }
}
