package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

public final class LoopGuard {
    public static boolean active;

    private LoopGuard() {
    }
}
