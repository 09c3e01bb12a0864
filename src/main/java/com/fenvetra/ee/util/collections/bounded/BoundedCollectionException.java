package com.fenvetra.ee.util.collections.bounded;

public class BoundedCollectionException extends RuntimeException {
    public BoundedCollectionException(String message) {
        super(message);
    }
}
