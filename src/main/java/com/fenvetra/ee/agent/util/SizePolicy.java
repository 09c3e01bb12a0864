package com.fenvetra.ee.agent.util;

public interface SizePolicy {
    int computeCapacity(int currentCapacity, int currentSize, int itemsToAdd);
}
