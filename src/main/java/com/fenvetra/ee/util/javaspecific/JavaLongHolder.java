package com.fenvetra.ee.util.javaspecific;

public class JavaLongHolder extends AtomicLongImpl {
    public JavaLongHolder() {
        super();
    }

    public JavaLongHolder(long initial) {
        super(initial);
    }
}
