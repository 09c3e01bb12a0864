package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.bounded.Bounded;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;

import java.util.ArrayList;
import java.util.Collection;

public class BoundedList<E> extends ArrayList<E> implements Bounded {
    private volatile int bound;
    private final ErrorSource source;

    public BoundedList(int bound, String category, String name) {
        this(bound, BoundsPolicy.WARN_IF_BOUND_EXCEEDED, category, name);
    }

    public BoundedList(int bound, BoundsPolicy policy, String category, String name) {
        super(Math.min(Math.max(bound, 0), 16));
        this.bound = bound;
        this.source = new ErrorSource(category, name, policy, null);
    }

    public BoundedList(int initialCapacity, int bound, String category, String name) {
        super(Math.max(initialCapacity, 0));
        this.bound = bound;
        this.source = new ErrorSource(category, name, BoundsPolicy.WARN_IF_BOUND_EXCEEDED, null);
    }

    public BoundedList(int bound, String category, String name, Object context) {
        this(bound, BoundsPolicy.WARN_IF_BOUND_EXCEEDED, category, name);
    }

    public void setBound(int bound) {
        this.bound = bound;
    }

    public boolean add(E element) {
        if (!source.admit(size(), bound)) {
            return false;
        }
        return super.add(element);
    }

    public void add(int index, E element) {
        if (source.admit(size(), bound)) {
            super.add(index, element);
        }
    }

    public boolean addAll(Collection<? extends E> elements) {
        boolean changed = false;
        for (E e : elements) {
            changed |= add(e);
        }
        return changed;
    }
}
