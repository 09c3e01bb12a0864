package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallHandler;

/**
 * Gives the custom exit call interceptors the handler that resolves their backends.
 */
public final class ExitCallHandlerFactory {
    private ExitCallHandlerFactory() {
    }

    public static ExitCallHandler create() {
        return CustomExitCallHandler.getInstance();
    }
}
