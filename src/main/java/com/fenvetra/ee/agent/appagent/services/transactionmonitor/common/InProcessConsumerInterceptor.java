package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * The consumer side of a custom activity whose producer runs in this process.
 */
public class InProcessConsumerInterceptor extends ConsumerInterceptor {
    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();

    @Override
    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }
}
