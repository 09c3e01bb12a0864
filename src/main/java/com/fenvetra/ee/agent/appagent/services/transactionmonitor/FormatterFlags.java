package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

public final class FormatterFlags {
    public static int mode;

    private FormatterFlags() {
    }
}
