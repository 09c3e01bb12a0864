package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PropertyResolver {
    private final Map<String, String> serviceByProperty = new ConcurrentHashMap<String, String>();

    public void registerProperty(String serviceName, String propertyName) {
        if (serviceName != null && propertyName != null) {
            serviceByProperty.put(propertyName, serviceName);
        }
    }

    public String getServiceName(String propertyName) {
        return propertyName == null ? null : serviceByProperty.get(propertyName);
    }
}
