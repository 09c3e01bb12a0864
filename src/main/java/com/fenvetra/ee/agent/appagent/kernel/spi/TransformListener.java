package com.fenvetra.ee.agent.appagent.kernel.spi;

public interface TransformListener {
    void onTransform(String className);
}
