package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Switches that the engine's classes read and flip.
 */
public final class BciFlags {

    public static volatile int flag;

    public static volatile int mode;

    private BciFlags() {
    }
}
