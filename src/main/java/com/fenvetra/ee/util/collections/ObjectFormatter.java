package com.fenvetra.ee.util.collections;

import java.util.Arrays;

public final class ObjectFormatter {
    private ObjectFormatter() {
    }

    public static String format(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Object[]) {
            return Arrays.deepToString((Object[]) value);
        }
        if (value.getClass().isArray()) {
            return Arrays.deepToString(new Object[]{value}).replaceFirst("^\\[", "").replaceFirst("\\]$", "");
        }
        return String.valueOf(value);
    }
}
