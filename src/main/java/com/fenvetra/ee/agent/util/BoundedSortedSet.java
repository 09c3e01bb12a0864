package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.bounded.Bounded;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;

import java.util.concurrent.ConcurrentSkipListSet;

public class BoundedSortedSet<E> extends ConcurrentSkipListSet<E> implements Bounded {
    private volatile int bound;
    private final ErrorSource source;

    public BoundedSortedSet(int bound, BoundsPolicy policy, String category, String name) {
        this.bound = bound;
        this.source = new ErrorSource(category, name, policy, null);
    }

    public void setBound(int bound) {
        this.bound = bound;
    }

    public boolean add(E e) {
        if (contains(e) || !source.admit(size(), bound)) {
            return false;
        }
        return super.add(e);
    }
}
