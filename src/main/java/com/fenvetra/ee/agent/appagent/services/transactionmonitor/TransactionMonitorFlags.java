package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

public final class TransactionMonitorFlags {
    public static boolean strict;

    private TransactionMonitorFlags() {
    }
}
