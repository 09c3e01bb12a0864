package com.fenvetra.ee.util.collections;

public final class ArrayUtil {
    private ArrayUtil() {
    }

    public static String arrayToString(Object array) {
        return ObjectFormatter.format(array);
    }

    public static String toString(Object array) {
        return ObjectFormatter.format(array);
    }
}
