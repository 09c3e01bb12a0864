package com.fenvetra.ee.util.collections;

import java.util.Arrays;

public final class ArrayHashing {
    private ArrayHashing() {
    }

    public static int arrayHashCode(Object[] values) {
        return Arrays.hashCode(values);
    }
}
