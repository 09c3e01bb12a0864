package com.fenvetra.ee.util;

public final class EqualityUtils {
    private EqualityUtils() {
    }

    public static boolean nullSafeEquals(Object a, Object b) {
        return ObjectUtil.safeEquals(a, b);
    }
}
