package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public class ServletDiscoveryInterceptor extends ServletTransactionInterceptor {

    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();

    @Override
    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    @Override
    public String getName() {
        return "ServletDiscoveryInterceptor";
    }

    @Override
    public String getDescription() {
        return "Starts a transaction at a servlet filter so that its requests are discovered";
    }
}
