package com.fenvetra.ee.util.javaspecific;

public class ValueHolder<T> extends SynchronizedValueHolder<T> {
    public ValueHolder() {
    }

    public ValueHolder(T value) {
        super(value);
    }
}
