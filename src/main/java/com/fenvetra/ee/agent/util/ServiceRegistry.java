package com.fenvetra.ee.agent.util;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps the live sampling targets and whether sampling is switched on.
 */
public final class ServiceRegistry {
    private static final ServiceRegistry INSTANCE = new ServiceRegistry();

    private final Set<SamplingTarget> targets = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<SamplingTarget, Boolean>()));
    private volatile boolean enabled = true;

    private ServiceRegistry() {
    }

    public static ServiceRegistry getInstance() {
        return INSTANCE;
    }

    public static ServiceRegistry get() {
        return INSTANCE;
    }

    public void register(SamplingTarget target) {
        if (enabled) {
            targets.add(target);
        }
    }

    public void unregister(SamplingTarget target) {
        targets.remove(target);
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
        targets.clear();
    }

    public boolean isEnabledByConfig() {
        return enabled;
    }

    public boolean isSamplingEnabled() {
        return enabled && !targets.isEmpty();
    }
}
