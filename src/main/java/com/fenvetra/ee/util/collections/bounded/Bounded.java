package com.fenvetra.ee.util.collections.bounded;

public interface Bounded {
    void setBound(int bound);
}
