package com.fenvetra.ee.agent.resolver;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ResolverSession implements NodeNameListener {
    private final AgentResolver resolver;
    private final String applicationName;
    private final String tierName;
    private final ResolverOptions options;
    private final CountDownLatch resolved = new CountDownLatch(1);
    private volatile String nodeName;

    public ResolverSession(AgentResolver resolver, String applicationName, String tierName, ResolverOptions options) {
        this.resolver = resolver;
        this.applicationName = applicationName;
        this.tierName = tierName;
        this.options = options;
        String name = options.getNodeNameOverride() != null ? options.getNodeNameOverride() : resolver.getNodeName();
        if (!options.isSelfService() && name != null) {
            nodeNameResolved(name);
        } else if (resolver.getNodeNameProvider() != null) {
            resolver.getNodeNameProvider().setListener(this);
        } else if (name != null) {
            nodeNameResolved(name);
        }
    }

    public void nodeNameResolved(String name) {
        this.nodeName = name;
        resolved.countDown();
    }

    public boolean awaitResolution(int timeoutMillis, int pollMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        NodeNameProvider provider = resolver.getNodeNameProvider();
        while (resolved.getCount() > 0) {
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) {
                return false;
            }
            if (provider != null && provider.tryResolve() && provider.getResolvedTertiary() != null) {
                nodeNameResolved(provider.getResolvedTertiary());
                break;
            }
            resolved.await(Math.min(remaining, Math.max(1, pollMillis)), TimeUnit.MILLISECONDS);
        }
        return true;
    }

    public ResolverInfo getResolverInfo() {
        return new ResolverInfo(applicationName, tierName, nodeName);
    }

    public ResolverSettings getSettings() {
        return resolver.getSettings();
    }

    public ResolverSettings getConnectionSettings() {
        return resolver.getSettings();
    }

    public ResolverOptions getOptions() {
        return options;
    }

    public String getAccountInfo() {
        return resolver.getAccountName();
    }
}
