package com.fenvetra.ee.util;

public final class StackTraceSerializers {
    private StackTraceSerializers() {
    }

    public static Serializer create() {
        return new JavaSerializer();
    }
}
