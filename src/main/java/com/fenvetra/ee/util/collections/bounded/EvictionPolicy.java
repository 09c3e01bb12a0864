package com.fenvetra.ee.util.collections.bounded;

public final class EvictionPolicy {
    public static final BoundsPolicy DEFAULT = BoundsPolicy.WARN_IF_BOUND_EXCEEDED;

    private EvictionPolicy() {
    }
}
