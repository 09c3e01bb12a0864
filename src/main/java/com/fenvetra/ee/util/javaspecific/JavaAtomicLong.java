package com.fenvetra.ee.util.javaspecific;

public class JavaAtomicLong extends AtomicLongImpl {
    public JavaAtomicLong() {
        super();
    }

    public JavaAtomicLong(long initial) {
        super(initial);
    }
}
