package com.fenvetra.ee.agent.appagent.services.objectmonitor.config;

/**
 * A configured monitor of the object monitor: its id, kind and whether it is active.
 */
public class ConfigurationInfo {

    public enum Type {
        MEMORY_STRUCTURE,
        CUSTOM_CACHE,
        INSTANCE_TRACKER
    }

    private final long id;
    private final boolean active;
    private final Type type;

    public ConfigurationInfo(long id, boolean active, Type type) {
        this.id = id;
        this.active = active;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public boolean isActive() {
        return active;
    }

    public Type getType() {
        return type;
    }
}
