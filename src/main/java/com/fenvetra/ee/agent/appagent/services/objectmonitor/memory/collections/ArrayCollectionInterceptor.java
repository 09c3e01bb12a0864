package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Tracks the array-backed collections, by the array they are given for the collection monitor.
 */
public class ArrayCollectionInterceptor extends AbstractMemoryInterceptor {

    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();

    public String getName() {
        return "ArrayCollectionInterceptor";
    }

    public String getDescription() {
        return "Tracks the array-backed collections, by the array they are given";
    }

    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    @Override
    protected Object onIntercept(Object invokingObject, String className, String methodName, Object[] args,
            int interceptorId) {
        CollectionMonitor.trackAllocation(args != null && args.length > 0 && args[0] != null ? args[0] : invokingObject);
        return null;
    }
}
