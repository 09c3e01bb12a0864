package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public final class ConditionGuard {

    public static volatile boolean active;

    private ConditionGuard() {
    }
}
