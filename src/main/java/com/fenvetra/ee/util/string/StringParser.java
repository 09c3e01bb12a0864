package com.fenvetra.ee.util.string;

public class StringParser extends StringUtils {
    public static int parseInt(String value, int defaultValue) {
        return getInt(value, defaultValue);
    }
}
