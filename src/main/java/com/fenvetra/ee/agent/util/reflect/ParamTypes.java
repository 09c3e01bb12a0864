package com.fenvetra.ee.agent.util.reflect;

public final class ParamTypes {
    public static final Class[] SINGLE_STRING = ReflectUtil.STRING_TYPES;

    private ParamTypes() {
    }
}
