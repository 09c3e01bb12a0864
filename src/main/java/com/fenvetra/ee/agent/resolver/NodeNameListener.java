package com.fenvetra.ee.agent.resolver;

public interface NodeNameListener {
    void nodeNameResolved(String nodeName);
}
