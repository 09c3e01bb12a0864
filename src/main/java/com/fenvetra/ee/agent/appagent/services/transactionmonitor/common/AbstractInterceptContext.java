package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * State that an interceptor keeps for one intercepted request and that is
 * cleared before the holder is used for the next one.
 */
public abstract class AbstractInterceptContext {

    public void reset() {
        resetState();
    }

    public void resetState() {
        clearState();
    }

    public void clearState() {
    }
}
