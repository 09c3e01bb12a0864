package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Gives each interceptor class of the transaction monitor that has no fixed id one id of its own,
 * the same for every instance.
 */
final class InterceptorIds {
    private static final ConcurrentMap<Class<?>, Integer> IDS = new ConcurrentHashMap<Class<?>, Integer>();

    private InterceptorIds() {
    }

    static int of(Class<?> interceptorClass) {
        Integer id = IDS.get(interceptorClass);
        if (id == null) {
            synchronized (IDS) {
                id = IDS.get(interceptorClass);
                if (id == null) {
                    id = Integer.valueOf(FastInterceptorClassRegistry.nextInterceptorId());
                    IDS.put(interceptorClass, id);
                }
            }
        }
        return id.intValue();
    }
}
