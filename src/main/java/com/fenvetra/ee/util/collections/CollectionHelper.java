package com.fenvetra.ee.util.collections;

public final class CollectionHelper {
    private CollectionHelper() {
    }

    public static String arrayToString(Object array) {
        return ObjectFormatter.format(array);
    }
}
