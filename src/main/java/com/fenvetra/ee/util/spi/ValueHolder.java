package com.fenvetra.ee.util.spi;

public interface ValueHolder<T> {
    T get();

    void set(T value);

    T getAndSet(T value);

    boolean compareAndSet(T expected, T value);
}
