package com.fenvetra.ee.util.javaspecific;

public class LongState extends AtomicLongImpl {
    public LongState() {
        super();
    }

    public LongState(long initial) {
        super(initial);
    }
}
