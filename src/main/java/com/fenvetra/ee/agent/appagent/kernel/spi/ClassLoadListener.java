package com.fenvetra.ee.agent.appagent.kernel.spi;

public interface ClassLoadListener {
    void onClassLoad(String className);
}
