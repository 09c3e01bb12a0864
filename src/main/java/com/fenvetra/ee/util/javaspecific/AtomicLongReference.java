package com.fenvetra.ee.util.javaspecific;

public class AtomicLongReference extends AtomicLongImpl {
    public AtomicLongReference() {
        super();
    }

    public AtomicLongReference(long initial) {
        super(initial);
    }
}
