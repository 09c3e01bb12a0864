package com.fenvetra.ee.agent.resolver;

import java.util.Collections;
import java.util.Map;

public class ResolverOptions {
    private final String nodeNameOverride;
    private final boolean selfService;
    private final Map<String, String> configSettings;

    public ResolverOptions(String nodeNameOverride, boolean selfService, Map<String, String> configSettings) {
        this.nodeNameOverride = nodeNameOverride;
        this.selfService = selfService;
        this.configSettings = configSettings == null ? Collections.<String, String>emptyMap() : configSettings;
    }

    public String getNodeNameOverride() {
        return nodeNameOverride;
    }

    public boolean isSelfService() {
        return selfService;
    }

    public Map<String, String> getConfigSettings() {
        return configSettings;
    }
}
