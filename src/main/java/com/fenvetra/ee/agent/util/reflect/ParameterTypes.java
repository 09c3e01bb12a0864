package com.fenvetra.ee.agent.util.reflect;

public final class ParameterTypes {
    public static final Class[] STRING = ReflectUtil.STRING_TYPES;
    public static final Class[] STRING_STRING = ReflectUtil.TWO_STRING_TYPES;

    private ParameterTypes() {
    }
}
