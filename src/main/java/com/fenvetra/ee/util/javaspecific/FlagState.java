package com.fenvetra.ee.util.javaspecific;

public class FlagState extends AtomicBooleanImpl {
    public FlagState() {
        super(false);
    }

    public FlagState(boolean initial) {
        super(initial);
    }
}
