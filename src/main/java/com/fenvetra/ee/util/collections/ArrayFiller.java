package com.fenvetra.ee.util.collections;

import java.util.Arrays;

public final class ArrayFiller {
    private ArrayFiller() {
    }

    public static String arrayToString(Object array) {
        return ObjectFormatter.format(array);
    }

    public static String asString(Object array) {
        return ObjectFormatter.format(array);
    }

    public static void fill(Object[] array, Object value) {
        Arrays.fill(array, value);
    }

    public static void fill(short[] array, int from, int to, short value) {
        Arrays.fill(array, from, to, value);
    }

    public static void fill(int[] array, int from, int to, int value) {
        Arrays.fill(array, from, to, value);
    }

    public static void fill(Object[] array, int from, int to, Object value) {
        Arrays.fill(array, from, to, value);
    }
}
