package com.fenvetra.ee.util.collections;

import java.util.Arrays;

public final class ObjectEquality {
    private ObjectEquality() {
    }

    public static boolean areEqual(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof Object[] && b instanceof Object[]) {
            return Arrays.deepEquals((Object[]) a, (Object[]) b);
        }
        return a.equals(b);
    }

    public static boolean equal(Object a, Object b) {
        return areEqual(a, b);
    }

    public static boolean equalOrNull(Object a, Object b) {
        return areEqual(a, b);
    }

    public static boolean bothNull(Object a, Object b) {
        return a == null && b == null;
    }

    public static boolean sameClass(Object a, Object b) {
        return a != null && b != null && a.getClass() == b.getClass();
    }

    public static boolean arraysEqual(Object[] a, Object[] b) {
        return Arrays.equals(a, b);
    }

    public static boolean allEqual(Object[] a, Object[] b) {
        if (a == null || b == null || a.length != b.length) {
            return a == b;
        }
        for (int i = 0; i < a.length; i++) {
            if (!areEqual(a[i], b[i])) {
                return false;
            }
        }
        return true;
    }
}
