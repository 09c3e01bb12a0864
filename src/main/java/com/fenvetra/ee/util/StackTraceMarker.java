package com.fenvetra.ee.util;

/**
 * Records the stack where it is created; never thrown.
 */
public class StackTraceMarker extends Throwable {
    public StackTraceMarker() {
        super(null, null, false, true);
    }
}
