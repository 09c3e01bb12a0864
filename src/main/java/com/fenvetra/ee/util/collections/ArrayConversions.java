package com.fenvetra.ee.util.collections;

import java.util.Collection;

public final class ArrayConversions {
    private ArrayConversions() {
    }

    public static long[] toLongArray(Collection<Long> values) {
        return CollectionUtil.toLongArray(values);
    }
}
