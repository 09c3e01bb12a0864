package com.fenvetra.ee.util.collections.bounded;

public interface Bounded {
    int getBound();

    void setBound(int bound);
}
