package com.fenvetra.ee.util;

public final class EnumUtil {
    private EnumUtil() {
    }

    public static <E extends Enum<E>> E parseEnum(Class<E> clazz, String value) {
        return EnumUtils.parseEnum(clazz, value);
    }

    public static <E extends Enum<E>> String stringOf(E value, E container) {
        return value.name();
    }

    public static <E extends Enum<E>> E valueOf(Class<E> clazz, String value) {
        return EnumUtils.parseEnum(clazz, value);
    }

    public static <E extends Enum<E>> String nameOf(E value, E container) {
        return value.name();
    }
}
