package com.fenvetra.ee.util.collections;

import java.util.Objects;

public final class Doubles {
    private Doubles() {
    }

    public static boolean equal(double a, double b) {
        return Double.compare(a, b) == 0;
    }

    public static boolean areEqual(Object a, Object b) {
        return Objects.deepEquals(a, b);
    }
}
