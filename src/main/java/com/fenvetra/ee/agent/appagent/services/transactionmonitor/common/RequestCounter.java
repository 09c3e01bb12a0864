package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

public final class RequestCounter {
    public enum Type {
        SLOW,
        STALL,
        ABANDONED,
        DIAGNOSTIC,
        ERROR,
        THROWABLE,
        HOTSPOT
    }

    private RequestCounter() {
    }
}
