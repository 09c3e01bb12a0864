package com.fenvetra.ee.agent;

import com.fenvetra.ee.agent.resolver.ResolverInfo;

public class AgentInfo {
    public static final String ACCOUNT_PROPERTY = "fenvetra.agent.accountName";

    private static final AgentInfo instance = new AgentInfo();

    public static AgentInfo getInstance() {
        return instance;
    }

    public static String getAccountName() {
        return System.getProperty(ACCOUNT_PROPERTY);
    }

    public static String getNodeName() {
        ResolverInfo info = AgentContext.getInstance().getResolverInfo();
        return info == null ? null : info.getNodeName();
    }
}
