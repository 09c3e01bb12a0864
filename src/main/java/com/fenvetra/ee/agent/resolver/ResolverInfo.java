package com.fenvetra.ee.agent.resolver;

public class ResolverInfo {
    private final String applicationName;
    private final String tierName;
    private final String nodeName;

    public ResolverInfo(String applicationName, String tierName, String nodeName) {
        this.applicationName = applicationName;
        this.tierName = tierName;
        this.nodeName = nodeName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getTierName() {
        return tierName;
    }

    public String getNodeName() {
        return nodeName;
    }

    @Override
    public String toString() {
        return applicationName + "/" + tierName + "/" + nodeName;
    }
}
