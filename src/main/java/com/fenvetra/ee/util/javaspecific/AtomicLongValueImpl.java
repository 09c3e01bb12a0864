package com.fenvetra.ee.util.javaspecific;

public class AtomicLongValueImpl extends AtomicLongImpl {
    public AtomicLongValueImpl() {
        super();
    }

    public AtomicLongValueImpl(long initial) {
        super(initial);
    }
}
