package com.fenvetra.ee.agent.util;

import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the display name of an exit call from its identifying properties.
 */
public final class ExitPointNames {
    static final String SEPARATOR = " - ";

    private ExitPointNames() {
    }

    public static String build(Map<String, String> properties, Object call) {
        if (properties == null || properties.isEmpty()) {
            return String.valueOf(call);
        }
        StringBuilder sb = new StringBuilder();
        for (String value : new TreeMap<String, String>(properties).values()) {
            if (value == null || value.length() == 0) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(SEPARATOR);
            }
            sb.append(value);
        }
        return sb.toString();
    }
}
