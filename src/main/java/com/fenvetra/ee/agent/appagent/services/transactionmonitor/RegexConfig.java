package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

public final class RegexConfig {
    public static int instanceCount;

    private RegexConfig() {
    }
}
