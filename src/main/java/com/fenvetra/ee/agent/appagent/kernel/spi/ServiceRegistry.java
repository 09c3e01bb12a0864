package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfig;

import java.util.Set;

public interface ServiceRegistry {
    ServiceConfig getServiceConfig(String serviceName);

    Set<String> getServiceNames();

    Set<String> getDisabledServiceNames();
}
