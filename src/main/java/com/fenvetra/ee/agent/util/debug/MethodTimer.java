package com.fenvetra.ee.agent.util.debug;

public final class MethodTimer {
    public enum Id {
        EUMReadHeader,
        EUMOnTxBegin,
        EUMWatchCheck
    }

    private MethodTimer() {
    }
}
