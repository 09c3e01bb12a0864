package com.fenvetra.ee.util.collections;

import java.util.Arrays;

public final class ObjectHasher {
    private ObjectHasher() {
    }

    public static int hash(Object... values) {
        return Arrays.deepHashCode(values);
    }
}
