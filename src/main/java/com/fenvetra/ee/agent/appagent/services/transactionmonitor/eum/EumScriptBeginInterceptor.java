package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Carries out a custom EUM injection rule that writes the EUM footer script when the configured method begins.
 */
public class EumScriptBeginInterceptor extends EumHeaderBeginInterceptor {
    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();

    @Override
    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    @Override
    protected boolean injectsHeader() {
        return false;
    }
}
