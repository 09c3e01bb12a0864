package com.fenvetra.ee.util.javaspecific;

import com.fenvetra.ee.util.spi.ValueHolder;

public class SynchronizedValueHolder<T> implements ValueHolder<T> {
    private T value;

    public SynchronizedValueHolder() {
    }

    public SynchronizedValueHolder(T value) {
        this.value = value;
    }

    public synchronized T get() {
        return value;
    }

    public synchronized void set(T value) {
        this.value = value;
    }

    public synchronized T getAndSet(T newValue) {
        T old = value;
        value = newValue;
        return old;
    }

    public synchronized boolean compareAndSet(T expected, T newValue) {
        if (value != expected) {
            return false;
        }
        value = newValue;
        return true;
    }
}
