package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

public final class BranchCounter {
    public static int value;

    private BranchCounter() {
    }
}
