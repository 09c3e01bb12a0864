package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;

import com.fenvetra.ee.agent.util.LongKeyMap;

/**
 * One version of the configuration that the proxy hands to its agents.
 */
final class ProxyConfig {
    private final long version;
    private final PHPAgentProtobufs.ConfigResponse response;
    private final LongKeyMap infoPoints;

    ProxyConfig(long version, PHPAgentProtobufs.ConfigResponse response, LongKeyMap infoPoints) {
        this.version = version;
        this.response = response;
        this.infoPoints = infoPoints;
    }

    long getVersion() {
        return version;
    }

    PHPAgentProtobufs.ConfigResponse getResponse() {
        return response;
    }

    LongKeyMap getInfoPoints() {
        return infoPoints;
    }
}
