package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.bounded.Bounded;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.ConcurrentSet;

public class BoundedSet<E> extends ConcurrentSet<E> implements Bounded {
    private volatile int bound;
    private final ErrorSource source;

    public BoundedSet(int bound, String category, String name) {
        this(bound, BoundsPolicy.WARN_IF_BOUND_EXCEEDED, category, name);
    }

    public BoundedSet(int bound, BoundsPolicy policy, String category, String name) {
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
