package com.fenvetra.ee.util;

public final class HashUtils {
    private HashUtils() {
    }

    public static int combine(Object... values) {
        return HashUtil.hash(values);
    }
}
