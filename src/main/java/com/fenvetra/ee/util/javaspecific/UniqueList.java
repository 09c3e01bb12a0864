package com.fenvetra.ee.util.javaspecific;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A thread safe list that holds each element once.
 */
public class UniqueList<E> extends CopyOnWriteArrayList<E> {
    public boolean add(E e) {
        return addIfAbsent(e);
    }

    public SafeIterator<E> elements() {
        return new SafeIterator<E>(this);
    }
}
