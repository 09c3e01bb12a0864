package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;

/**
 * The app server metric registry, bounded by the configured number of entries.
 */
public class AppServerLimits extends MetricRegistry {

    public static volatile int maxEntries = 500;

    public AppServerLimits(AgentContext agentContext) {
        super(agentContext);
    }

    @Override
    protected int getMaxMetrics() {
        return maxEntries;
    }
}
