package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.TimeUtil;

/**
 * State that an interceptor keeps for one intercepted request and that is
 * cleared before the holder is used for the next one.
 */
public abstract class AbstractInterceptContext extends TransactionContext3 {

    protected AbstractInterceptContext() {
        super(TimeUtil.currentTimeMillis(), null);
    }

    public void reset() {
        resetState();
    }

    public void resetState() {
        clearState();
    }

    public void clearState() {
    }
}
