package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

public final class BaseTransactionNamer {
    public static boolean flowGuard;

    private BaseTransactionNamer() {
    }
}
