package com.fenvetra.ee.util.memory;

public interface MemoryProvider {
}
