package com.fenvetra.ee.util.collections.bounded;

public final class BoundedCollectionPolicy {
    public static final BoundsPolicy DEFAULT_POLICY = BoundsPolicy.WARN_IF_BOUND_EXCEEDED;

    private BoundedCollectionPolicy() {
    }
}
