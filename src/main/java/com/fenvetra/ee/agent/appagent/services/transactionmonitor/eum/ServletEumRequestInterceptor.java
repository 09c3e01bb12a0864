package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Opens the end-user monitoring context of a request when a servlet starts serving it.
 */
public class ServletEumRequestInterceptor extends AbstractEumInterceptor {

    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();

    @Override
    protected Object[] unwrapArgs(Object[] params) {
        return params;
    }

    @Override
    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    @Override
    public String getName() {
        return "ServletEumRequestInterceptor";
    }

    @Override
    public String getDescription() {
        return "Opens the end-user monitoring context of a servlet request";
    }
}
