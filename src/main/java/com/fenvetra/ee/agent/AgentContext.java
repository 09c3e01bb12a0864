package com.fenvetra.ee.agent;

import com.fenvetra.ee.agent.resolver.ResolverInfo;

public class AgentContext {
    public static final String SSL_PROPERTY = "fenvetra.controller.ssl";

    private static final AgentContext instance = new AgentContext();

    private volatile ResolverInfo resolverInfo;

    public static AgentContext getInstance() {
        return instance;
    }

    public void setResolverInfo(ResolverInfo resolverInfo) {
        this.resolverInfo = resolverInfo;
    }

    public ResolverInfo getResolverInfo() {
        return resolverInfo;
    }

    public boolean isSslEnabled() {
        return Boolean.getBoolean(SSL_PROPERTY);
    }
}
