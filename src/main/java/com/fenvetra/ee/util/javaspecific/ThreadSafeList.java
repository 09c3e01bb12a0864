package com.fenvetra.ee.util.javaspecific;

import java.util.concurrent.CopyOnWriteArrayList;

public class ThreadSafeList<E> extends CopyOnWriteArrayList<E> {
    public ThreadSafeList() {
        super();
    }
}
