package com.fenvetra.ee.util.string;

public class StringUtils4 extends StringUtils {
    public static boolean booleanValue(String value, boolean defaultValue) {
        return getBoolean(value, defaultValue);
    }

    public static int integerValue(String value) {
        return getInt(value);
    }

    public static int integerValue(String value, int defaultValue) {
        return getInt(value, defaultValue);
    }
}
