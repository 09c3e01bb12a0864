package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Tracks the fields that are assigned a collection for the collection monitor.
 */
public class ReferenceCollectionInterceptor extends AbstractMemoryInterceptor {

    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();

    public String getName() {
        return "ReferenceCollectionInterceptor";
    }

    public String getDescription() {
        return "Tracks the fields that are assigned a collection";
    }

    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    @Override
    protected Object onIntercept(Object invokingObject, String className, String methodName, Object[] args,
            int interceptorId) {
        if (args != null && args.length > 0 && args[0] != null) {
            CollectionMonitor.trackAllocation(args[0]);
        }
        return null;
    }
}
