package com.fenvetra.ee.util;

public final class ObjectUtil {
    private ObjectUtil() {
    }

    public static boolean safeEquals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
