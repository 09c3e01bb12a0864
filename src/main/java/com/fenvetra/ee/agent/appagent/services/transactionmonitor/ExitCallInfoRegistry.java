package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The custom exit call definitions, by the id of the instrumented method they are bound to.
 */
public final class ExitCallInfoRegistry {
    private static final Map<Integer, ExitCallInfo> definitions = new ConcurrentHashMap<Integer, ExitCallInfo>();

    private ExitCallInfoRegistry() {
    }

    public static void register(int interceptorId, ExitCallInfo exitCallInfo) {
        definitions.put(Integer.valueOf(interceptorId), exitCallInfo);
    }

    public static ExitCallInfo lookup(int interceptorId) {
        return definitions.get(Integer.valueOf(interceptorId));
    }

    public static void clear() {
        definitions.clear();
    }
}
