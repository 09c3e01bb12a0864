package com.fenvetra.ee.util.collections;

public class CollectionUtils extends CollectionUtil {
    protected CollectionUtils() {
    }

    public static String format(Object value) {
        return ObjectFormatter.format(value);
    }
}
