package com.fenvetra.ee.util.collections;

import java.util.Arrays;

public final class HashCodes {
    private HashCodes() {
    }

    public static int of(Object[] values) {
        return Arrays.deepHashCode(values);
    }
}
