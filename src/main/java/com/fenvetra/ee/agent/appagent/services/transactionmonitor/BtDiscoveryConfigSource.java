package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTDiscoveryConfig;

/**
 * Holds the business transaction discovery configuration of the transient discovery session
 * that is running, if any; entry point interceptors consult it to discover transactions.
 */
public class BtDiscoveryConfigSource {
    private volatile TransientBTDiscoveryConfig discoveryConfig;

    public TransientBTDiscoveryConfig getDiscoveryConfig() {
        return discoveryConfig;
    }
}
