package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public final class NameGuard {

    public static volatile int mode;

    private NameGuard() {
    }
}
