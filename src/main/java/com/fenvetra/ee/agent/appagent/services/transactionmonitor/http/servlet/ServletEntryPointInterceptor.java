package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public class ServletEntryPointInterceptor extends ServletTransactionInterceptor {

    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();

    @Override
    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    @Override
    public String getName() {
        return "ServletEntryPointInterceptor";
    }

    @Override
    public String getDescription() {
        return "Starts a transaction at a servlet container's own request entry";
    }
}
