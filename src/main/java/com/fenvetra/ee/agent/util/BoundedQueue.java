package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.bounded.Bounded;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class BoundedQueue<E> extends ConcurrentLinkedQueue<E> implements Bounded {
    private volatile int bound;
    private final ErrorSource source;
    private final AtomicInteger count = new AtomicInteger();

    public BoundedQueue(int bound, ErrorSource source, String category, String name) {
        this.bound = bound;
        this.source = source.named(category, name);
    }

    public void setBound(int bound) {
        this.bound = bound;
    }

    public boolean offer(E e) {
        if (!source.admit(count.get(), bound)) {
            return false;
        }
        boolean added = super.offer(e);
        if (added) {
            count.incrementAndGet();
        }
        return added;
    }

    public E poll() {
        E e = super.poll();
        if (e != null) {
            count.decrementAndGet();
        }
        return e;
    }

    public boolean remove(Object o) {
        boolean removed = super.remove(o);
        if (removed) {
            count.decrementAndGet();
        }
        return removed;
    }

    public void clear() {
        E e;
        do {
            e = poll();
        } while (e != null);
    }
}
