package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.resolver.ComponentResolver;

import java.util.Map;

interface ConfigSource {
    String getControllerHost();

    int getControllerPort();

    String getUniqueHostInfo();

    String[] getHostAddresses();

    String getDefaultNodeName();

    String getServiceVersion();

    String getNodeNameOverride();

    ComponentResolver getComponentResolver();

    Map<String, String> getConfigSettings();
}
