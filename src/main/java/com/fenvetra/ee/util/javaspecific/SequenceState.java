package com.fenvetra.ee.util.javaspecific;

public class SequenceState extends AtomicLongImpl {
    public SequenceState() {
        super();
    }

    public SequenceState(long initial) {
        super(initial);
    }
}
