package com.fenvetra.ee.agent.util;

public interface Poolable {
    void release();

    void setPooled(boolean pooled);

    boolean isPooled();
}
