package com.fenvetra.ee.agent.appagent.kernel.config.xml;

public interface XmlConfigHandler {
    void listenerRegistered(String name);
}
