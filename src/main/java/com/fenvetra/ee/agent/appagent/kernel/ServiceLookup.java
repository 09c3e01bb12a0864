package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceLocator;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceReference;

import java.util.Map;

class ServiceLookup implements ServiceLocator {
    private final Map<String, AgentService> services;

    ServiceLookup(Map<String, AgentService> services) {
        this.services = services;
    }

    public ServiceReference getService(Class serviceClass) {
        for (AgentService service : services.values()) {
            if (serviceClass.isInstance(service) && service instanceof ServiceReference) {
                return (ServiceReference) service;
            }
        }
        return null;
    }
}
