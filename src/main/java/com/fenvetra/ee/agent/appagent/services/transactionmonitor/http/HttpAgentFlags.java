package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

final class HttpAgentFlags {
    static boolean enabled;

    private HttpAgentFlags() {
    }
}
