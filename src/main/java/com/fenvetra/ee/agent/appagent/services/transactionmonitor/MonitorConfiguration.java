package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The transaction monitor's service properties as last received, read as
 * feature switches and flags.
 */
public class MonitorConfiguration {
    private final Map<String, String> properties = new ConcurrentHashMap<String, String>();

    public void setProperty(String name, String value) {
        if (name == null) {
            return;
        }
        if (value == null) {
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
    }

    public boolean getBoolean(String name) {
        return name != null && Boolean.parseBoolean(properties.get(name));
    }

    public boolean isFeatureEnabled(String name) {
        return getBoolean(name);
    }

    public boolean isFlagSet(String name) {
        return getBoolean(name);
    }
}
