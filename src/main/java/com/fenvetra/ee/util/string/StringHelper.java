package com.fenvetra.ee.util.string;

import java.util.Locale;

public class StringHelper extends StringUtils {
    public static boolean hasText(String s) {
        return !isBlank(s);
    }

    public static boolean parseBoolean(String value, boolean defaultValue) {
        return getBoolean(value, defaultValue);
    }

    public static String normalize(String value) {
        return value == null ? null : value.trim().toUpperCase(Locale.ENGLISH);
    }

    public static String replaceInvalidChars(String value, char replacement) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            sb.append(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' ? c : replacement);
        }
        return sb.toString();
    }
}
