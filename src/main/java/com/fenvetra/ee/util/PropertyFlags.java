package com.fenvetra.ee.util;

public final class PropertyFlags {
    private PropertyFlags() {
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return AgentProperties.getBoolean(key, defaultValue);
    }
}
