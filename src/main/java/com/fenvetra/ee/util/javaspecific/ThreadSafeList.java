package com.fenvetra.ee.util.javaspecific;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

public class ThreadSafeList<E> extends CopyOnWriteArrayList<E> {
    public ThreadSafeList() {
        super();
    }

    public ThreadSafeList(Collection<? extends E> elements) {
        super(elements);
    }
}
