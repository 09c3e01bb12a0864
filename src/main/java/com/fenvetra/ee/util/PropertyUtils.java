package com.fenvetra.ee.util;

public final class PropertyUtils {
    private PropertyUtils() {
    }

    public static String getProperty(String key) {
        return PropertyUtil.getProperty(key);
    }

    public static String getProperty(String key, String defaultValue) {
        return PropertyUtil.getProperty(key, defaultValue);
    }
}
