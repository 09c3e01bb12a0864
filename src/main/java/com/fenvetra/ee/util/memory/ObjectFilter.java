package com.fenvetra.ee.util.memory;

public interface ObjectFilter {
    boolean accept(Object object);
}
