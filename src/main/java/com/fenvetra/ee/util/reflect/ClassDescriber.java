package com.fenvetra.ee.util.reflect;

import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;

public final class ClassDescriber {
    private ClassDescriber() {
    }

    public static String describe(Class<?> type) {
        return ReflectionHelper.describeClass(type);
    }
}
