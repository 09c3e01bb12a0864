package com.fenvetra.ee.agent.resolver;

import com.fenvetra.ee.agent.AgentInfo;

public class AgentResolver {
    public static final String APPLICATION_PROPERTY = "fenvetra.agent.applicationName";
    public static final String TIER_PROPERTY = "fenvetra.agent.tierName";

    private final ResolverSettings settings;
    private final String nodeName;
    private final NodeNameProvider nodeNameProvider;

    public AgentResolver(ResolverSettings settings, String nodeName, NodeNameProvider nodeNameProvider) {
        this.settings = settings;
        this.nodeName = nodeName;
        this.nodeNameProvider = nodeNameProvider;
    }

    public ResolverSettings getSettings() {
        return settings;
    }

    public String getNodeName() {
        return nodeName;
    }

    public NodeNameProvider getNodeNameProvider() {
        return nodeNameProvider;
    }

    public String getAccountName() {
        return AgentInfo.getAccountName();
    }
}
