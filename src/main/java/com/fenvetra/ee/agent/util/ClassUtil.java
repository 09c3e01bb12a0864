package com.fenvetra.ee.agent.util;

public final class ClassUtil {
    private ClassUtil() {
    }

    public static String getClassName(Class<?> cls) {
        return cls == null ? null : cls.getName();
    }
}
