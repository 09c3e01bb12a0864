package com.fenvetra.ee.util.collections.bounded;

public enum BoundsPolicy {
    WARN_IF_BOUND_EXCEEDED,
    EXCEPTION_IF_BOUND_EXCEEDED,
    CALL_ACTION_IF_BOUND_EXCEEDED,
    SILENT_FAIL_BOUND_EXCEEDED
}
