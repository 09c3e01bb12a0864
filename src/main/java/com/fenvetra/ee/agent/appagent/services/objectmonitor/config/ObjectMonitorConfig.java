package com.fenvetra.ee.agent.appagent.services.objectmonitor.config;

import com.fenvetra.ee.controller.api.dto.memory.CustomCacheConfiguration;

/**
 * A configured custom cache or memory structure monitor.
 */
public class ObjectMonitorConfig extends ConfigurationInfo {

    private final boolean enabled;
    private final CustomCacheConfiguration configuration;

    public ObjectMonitorConfig(long id, boolean active, boolean enabled, Type type, CustomCacheConfiguration configuration) {
        super(id, active, type);
        this.enabled = enabled;
        this.configuration = configuration;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public CustomCacheConfiguration getConfiguration() {
        return configuration;
    }

    public CustomCacheConfiguration getCacheConfiguration() {
        return configuration;
    }

    public CustomCacheConfiguration getCustomCacheConfiguration() {
        return configuration;
    }
}
