package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public final class FilterGuard {

    public static volatile boolean active;

    private FilterGuard() {
    }
}
