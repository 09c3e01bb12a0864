package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import java.util.EnumMap;
import java.util.Map;

/**
 * The leaf name under which a business transaction counter is reported,
 * derived from the counter type.
 */
public final class CounterNameResolver {
    private static final Map<BTPerformanceCounterType, String> names =
            new EnumMap<BTPerformanceCounterType, String>(BTPerformanceCounterType.class);

    static {
        for (BTPerformanceCounterType type : BTPerformanceCounterType.values()) {
            StringBuilder name = new StringBuilder();
            for (String word : type.name().split("_")) {
                if (name.length() > 0) {
                    name.append(' ');
                }
                name.append(word.charAt(0)).append(word.substring(1).toLowerCase());
            }
            names.put(type, name.toString());
        }
    }

    private CounterNameResolver() {
    }

    public static String resolve(BTPerformanceCounterType type) {
        return names.get(type);
    }
}
