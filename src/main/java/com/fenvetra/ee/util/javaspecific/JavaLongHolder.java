package com.fenvetra.ee.util.javaspecific;

public class JavaLongHolder extends AtomicLongImpl {
    public JavaLongHolder() {
        super();
    }
}
