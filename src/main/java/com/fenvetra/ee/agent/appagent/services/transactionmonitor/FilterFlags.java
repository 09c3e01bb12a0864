package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

public final class FilterFlags {
    public static int mode;

    private FilterFlags() {
    }
}
