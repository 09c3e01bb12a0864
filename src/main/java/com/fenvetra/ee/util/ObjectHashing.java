package com.fenvetra.ee.util;

public final class ObjectHashing {
    private ObjectHashing() {
    }

    public static int hash(Object... values) {
        return HashUtil.hash(values);
    }
}
