package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * Constants shared by the interceptors.
 */
public final class CommonConstants {
    public static final Object[] NO_ARGUMENTS = new Object[0];

    private CommonConstants() {
    }
}
