package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

public final class EntryPointSource {
    public static int state;

    private EntryPointSource() {
    }
}
