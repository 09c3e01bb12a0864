package com.fenvetra.ee.agent.util;

public class BoundedStringSet<E> extends BoundedSet<E> {
    public BoundedStringSet(int bound, String category, String name) {
        super(bound, category, name);
    }
}
