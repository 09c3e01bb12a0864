package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import com.fenvetra.ee.agent.util.LoggerAdapter;

import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;

/**
 * The MBean servers of the JVM by domain, looked up anew at each query since app servers create theirs late.
 */
public class ServerRegistry {

    private final LoggerAdapter logger;

    public ServerRegistry(LoggerAdapter logger, String agentHome) {
        this.logger = logger;
    }

    public Map<String, Set<MBeanServer>> getServersByDomain() {
        Map<String, Set<MBeanServer>> byDomain = AppServerDetector.serversByDomain();
        if (logger.isDebugEnabled()) {
            logger.debug("MBean server domains: " + byDomain.keySet());
        }
        return byDomain;
    }
}
