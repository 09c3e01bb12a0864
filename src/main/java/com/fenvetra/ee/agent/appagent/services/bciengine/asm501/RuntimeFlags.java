package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

/**
 * Switches of the advice transformer: when {@link #flag} is not zero, class loadability checks are logged.
 */
public final class RuntimeFlags {

    public static volatile int flag = Integer.getInteger("fenvetra.bci.advice.debug", 0);

    private RuntimeFlags() {
    }
}
