package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * The entry of a POJO consumer: the call is a transaction of its own, which
 * the rule's {@link ConsumerInterceptor} then correlates with its producer.
 */
public class PojoEntryInterceptor extends DemarcatorInterceptor {
    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();

    @Override
    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }
}
