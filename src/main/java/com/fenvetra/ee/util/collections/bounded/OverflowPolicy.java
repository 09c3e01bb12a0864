package com.fenvetra.ee.util.collections.bounded;

public final class OverflowPolicy {
    public static final BoundsPolicy DEFAULT = BoundsPolicy.WARN_IF_BOUND_EXCEEDED;
    public static final BoundsPolicy STANDARD = DEFAULT;

    private OverflowPolicy() {
    }
}
