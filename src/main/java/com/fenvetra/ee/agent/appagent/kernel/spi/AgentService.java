package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;

public interface AgentService {
    void setServiceContext(ServiceContext context);

    void configure(ConfigData config) throws AgentConfigException;

    void start() throws AgentStartException;

    void allServicesStarted();

    void stop() throws AgentStopException;

    void hotDisable();

    void hotEnable();
}
