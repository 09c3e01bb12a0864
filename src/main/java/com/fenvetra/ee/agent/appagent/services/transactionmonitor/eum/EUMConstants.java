package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

public final class EUMConstants {

    public enum ContextInitType {
        SERVLET,
        FILTER,
        JSP
    }

    private EUMConstants() {
    }
}
