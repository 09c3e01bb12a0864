package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

public class ExitCallParameters {
    private final ExitCallInterceptor interceptor;

    public ExitCallParameters(ExitCallInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    public ExitCallInterceptor getInterceptor() {
        return this.interceptor;
    }
}
