package com.fenvetra.ee.agent.configuration;

import com.fenvetra.ee.agent.resolver.AgentResolver;
import com.fenvetra.ee.agent.resolver.ResolverOptions;
import com.fenvetra.ee.agent.resolver.ResolverSession;
import com.fenvetra.ee.util.logging.AgentLogger;

import java.util.HashMap;
import java.util.Map;

public class AgentConfigurator {
    private final AgentLogger logger;
    private final String applicationName;
    private final AgentResolver resolver;
    private final String tierName;

    public AgentConfigurator(AgentLogger logger, String applicationName, AgentResolver resolver, String tierName) {
        this.logger = logger;
        this.applicationName = applicationName;
        this.resolver = resolver;
        this.tierName = tierName;
    }

    public boolean requiresLongWait() {
        return resolver.getNodeNameProvider() != null;
    }

    public ResolverSession createResolverSession() {
        Map<String, String> settings = new HashMap<String, String>();
        for (String name : System.getProperties().stringPropertyNames()) {
            settings.put(name, System.getProperty(name));
        }
        ResolverOptions options = new ResolverOptions(null, requiresLongWait(), settings);
        if (logger.isDebugEnabled()) {
            logger.debug("Resolving node of " + applicationName + "/" + tierName + " through " + resolver.getSettings());
        }
        return new ResolverSession(resolver, applicationName, tierName, options);
    }
}
