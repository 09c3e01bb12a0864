package com.fenvetra.ee.util.javaspecific;

public class AtomicFlagImpl extends AtomicBooleanImpl {
    public AtomicFlagImpl() {
        super(false);
    }

    public AtomicFlagImpl(boolean initial) {
        super(initial);
    }
}
