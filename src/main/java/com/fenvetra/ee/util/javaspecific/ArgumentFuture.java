package com.fenvetra.ee.util.javaspecific;

import java.util.concurrent.CompletableFuture;

/**
 * Argument of an event whose value may be supplied after the event was dispatched.
 */
public class ArgumentFuture<T> extends CompletableFuture<T> {
    public ArgumentFuture() {
    }
}
