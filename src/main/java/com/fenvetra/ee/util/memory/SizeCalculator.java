package com.fenvetra.ee.util.memory;

public interface SizeCalculator {
    long sizeOf(Object object);
}
