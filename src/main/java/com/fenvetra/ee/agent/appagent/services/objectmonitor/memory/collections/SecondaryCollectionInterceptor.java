package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Tracks the secondary collection classes for the collection monitor.
 */
public class SecondaryCollectionInterceptor extends AbstractMemoryInterceptor {

    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();

    public String getName() {
        return "SecondaryCollectionInterceptor";
    }

    public String getDescription() {
        return "Tracks the secondary collection classes";
    }

    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    @Override
    protected Object onIntercept(Object invokingObject, String className, String methodName, Object[] args,
            int interceptorId) {
        CollectionMonitor.trackAllocationNamed(invokingObject, className);
        return null;
    }
}
