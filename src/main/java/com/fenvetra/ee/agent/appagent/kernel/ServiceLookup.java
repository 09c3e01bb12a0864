package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceLocator;

import java.util.Map;

class ServiceLookup implements ServiceLocator {
    private final Map<String, AgentService> services;

    ServiceLookup(Map<String, AgentService> services) {
        this.services = services;
    }

    public AgentService getService(Class serviceClass) {
        for (AgentService service : services.values()) {
            if (serviceClass.isInstance(service)) {
                return service;
            }
        }
        return null;
    }
}
