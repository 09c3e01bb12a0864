package com.fenvetra.ee.agent.util;

import java.util.concurrent.atomic.AtomicInteger;

public class IdGenerator {
    private final AtomicInteger next = new AtomicInteger();

    public int nextId() {
        int id = next.incrementAndGet();
        if (id <= 0) {
            next.compareAndSet(id, 0);
            return nextId();
        }
        return id;
    }
}
