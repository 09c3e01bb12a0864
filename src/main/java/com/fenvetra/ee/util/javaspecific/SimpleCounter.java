package com.fenvetra.ee.util.javaspecific;

public class SimpleCounter extends CounterState {
    public SimpleCounter(long initial) {
        super(initial);
    }
}
