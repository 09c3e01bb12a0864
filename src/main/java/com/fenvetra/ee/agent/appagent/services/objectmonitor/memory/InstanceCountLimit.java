package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

/**
 * Ties an instance count interceptor binding to the monitor configuration of its class, if there is one.
 */
public class InstanceCountLimit {

    private final Long configId;

    public InstanceCountLimit(Long configId) {
        this.configId = configId;
    }
}
