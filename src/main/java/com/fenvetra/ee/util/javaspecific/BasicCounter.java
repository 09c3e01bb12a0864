package com.fenvetra.ee.util.javaspecific;

public class BasicCounter extends CounterState {
    public BasicCounter(long initial) {
        super(initial);
    }
}
