package com.fenvetra.ee.agent.configuration;

import com.fenvetra.ee.agent.resolver.AgentResolver;
import com.fenvetra.ee.util.logging.AgentLogger;

public class AgentConfigurationFactory {

    public static AgentConfigurator create(AgentLogger logger, String applicationName, AgentResolver resolver,
                                           String tierName) {
        return new AgentConfigurator(logger, applicationName, resolver, tierName);
    }
}
