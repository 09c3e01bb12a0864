package com.fenvetra.ee.agent.util;

import java.util.Collection;

public final class BoundedCollections {
    private BoundedCollections() {
    }

    public static <E> Collection<E> create(int bound, String category, String name, Object context) {
        return new BoundedSet<E>(bound, category, name);
    }
}
