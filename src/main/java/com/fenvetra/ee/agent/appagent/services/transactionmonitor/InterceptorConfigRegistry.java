package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The configurations of the custom correlation interceptors, by the id of the instrumented method
 * they are bound to.
 */
public final class InterceptorConfigRegistry {
    private static final Map<Integer, InterceptorConfig> configs = new ConcurrentHashMap<Integer, InterceptorConfig>();
    private static final Map<Integer, ConfiguredInterceptorDelegate> delegates =
            new ConcurrentHashMap<Integer, ConfiguredInterceptorDelegate>();

    private InterceptorConfigRegistry() {
    }

    public static void register(int methodIndex, InterceptorConfig config) {
        configs.put(Integer.valueOf(methodIndex), config);
    }

    public static InterceptorConfig getConfig(int methodIndex) {
        return configs.get(Integer.valueOf(methodIndex));
    }

    public static ConfiguredInterceptorDelegate getDelegate(int interceptorId) {
        return delegates.get(Integer.valueOf(interceptorId));
    }

    public static void clear() {
        configs.clear();
        delegates.clear();
    }
}
