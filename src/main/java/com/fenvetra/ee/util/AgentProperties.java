package com.fenvetra.ee.util;

public final class AgentProperties {
    private AgentProperties() {
    }

    public static String get(String key, String defaultValue) {
        String value = PropertyUtil.getProperty(key);
        return value == null || value.trim().length() == 0 ? defaultValue : value.trim();
    }

    public static String get(String key) {
        return get(key, null);
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public static int getInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(get(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return Boolean.parseBoolean(get(key, String.valueOf(defaultValue)));
    }
}
