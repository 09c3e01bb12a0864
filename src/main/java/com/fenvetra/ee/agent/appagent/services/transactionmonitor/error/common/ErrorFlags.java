package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

final class ErrorFlags {
    static int mode;

    private ErrorFlags() {
    }
}
