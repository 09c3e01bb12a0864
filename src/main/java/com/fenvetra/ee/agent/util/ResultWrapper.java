package com.fenvetra.ee.agent.util;

/**
 * Carries an interceptor's begin result together with a flag to the matching end call.
 */
public class ResultWrapper {
    private final Object result;
    private final boolean flag;

    protected ResultWrapper(Object result, boolean flag) {
        this.result = result;
        this.flag = flag;
    }

    public static ResultWrapper wrap(Object result, boolean flag) {
        return new ResultWrapper(result, flag);
    }
}
