package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Tracks the primary collection classes for the collection monitor.
 */
public class PrimaryCollectionInterceptor extends AbstractMemoryInterceptor {

    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();

    public String getName() {
        return "PrimaryCollectionInterceptor";
    }

    public String getDescription() {
        return "Tracks the primary collection classes";
    }

    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    @Override
    protected Object onIntercept(Object invokingObject, String className, String methodName, Object[] args,
            int interceptorId) {
        CollectionMonitor.trackAllocation(invokingObject);
        return null;
    }
}
