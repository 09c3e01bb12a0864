package com.fenvetra.ee.agent.util;

public class FlaggedResult extends ResultWrapper {
    protected FlaggedResult(Object result, boolean flag) {
        super(result, flag);
    }

    public static FlaggedResult of(Object result, boolean flag) {
        return new FlaggedResult(result, flag);
    }
}
