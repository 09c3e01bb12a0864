package com.fenvetra.ee.agent.appagent.services.jmxservice;

import java.util.Map;

/**
 * A component of the JMX service: collects its metrics periodically and applies changed properties.
 */
public interface JmxHandler {

    void applyConfig(Map<String, String> config);

    void collectMetrics();

    default void propertiesChanged(Map<String, String> properties) {
        applyConfig(properties);
    }

    default void shutdown() {
    }
}
