package com.fenvetra.ee.agent.appagent.kernel.spi.data;

public interface ServiceInfo {
    ConfigData getConfigData();

    String getJarPath();
}
