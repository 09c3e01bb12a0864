package com.fenvetra.ee.agent.appagent;

import java.io.InputStream;

public interface IAgentClassLoader {
    Class<?> findBootstrapClassWithReflection(String name) throws ClassNotFoundException;

    InputStream getBootstrapResource(String name) throws Throwable;

    boolean tryToLock();

    void releaseLock();
}
