package com.fenvetra.ee.agent.appagent.services;

/**
 * Whether method recording is enabled, by configuration and by sampling; disabled when instrumentation is throttled.
 */
public class ServiceRegistry {

    private static final ServiceRegistry INSTANCE = new ServiceRegistry();

    private volatile boolean enabled = true;
    private volatile boolean enabledByConfig;
    private volatile boolean samplingEnabled;

    public static ServiceRegistry getInstance() {
        return INSTANCE;
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isEnabledByConfig() {
        return enabled && enabledByConfig;
    }

    public boolean isSamplingEnabled() {
        return enabled && samplingEnabled;
    }
}
