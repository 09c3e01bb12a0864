package com.fenvetra.ee.util.javaspecific;

public final class JavaConstants {
    public static final long UNSET_LONG = Long.MIN_VALUE;

    private JavaConstants() {
    }
}
