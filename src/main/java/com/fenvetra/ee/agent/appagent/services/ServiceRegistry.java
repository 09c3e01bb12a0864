package com.fenvetra.ee.agent.appagent.services;

/**
 * Whether method recording is enabled, by configuration and by sampling; disabled when instrumentation is throttled.
 * The configuration and sampling switches are those of the snapshot service's registry.
 */
public class ServiceRegistry {

    private static final ServiceRegistry INSTANCE = new ServiceRegistry();

    private volatile boolean enabled = true;

    public static ServiceRegistry getInstance() {
        return INSTANCE;
    }

    public void disable() {
        enabled = false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isEnabledByConfig() {
        return enabled && com.fenvetra.ee.agent.util.ServiceRegistry.getInstance().isEnabledByConfig();
    }

    public boolean isSamplingEnabled() {
        return enabled && com.fenvetra.ee.agent.util.ServiceRegistry.getInstance().isSamplingEnabled();
    }
}
