package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import com.fenvetra.ee.agent.util.LoggerAdapter;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

/**
 * Finds the MBean servers of the JVM, by the domains they hold, and the version of the app server that registered
 * its standard server MBean.
 */
public class AppServerDetector {

    static final String SERVER_PATTERN = "*:j2eeType=J2EEServer,*";
    static final String VERSION_ATTRIBUTE = "serverVersion";

    private final LoggerAdapter logger;
    private final Map<String, String> environment;
    private String serverVersion;

    public AppServerDetector(LoggerAdapter logger, Map<String, String> environment) {
        this.logger = logger;
        this.environment = environment;
    }

    public Map<String, Set<MBeanServer>> detectServers() {
        Map<String, Set<MBeanServer>> byDomain = serversByDomain();
        serverVersion = findServerVersion(byDomain);
        return byDomain;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public Map<String, String> getEnvironment() {
        return environment;
    }

    static List<MBeanServer> findServers() {
        List<MBeanServer> servers = new ArrayList<MBeanServer>();
        servers.add(ManagementFactory.getPlatformMBeanServer());
        for (MBeanServer server : MBeanServerFactory.findMBeanServer(null)) {
            if (!servers.contains(server)) {
                servers.add(server);
            }
        }
        return servers;
    }

    public static Map<String, Set<MBeanServer>> serversByDomain() {
        Map<String, Set<MBeanServer>> byDomain = new HashMap<String, Set<MBeanServer>>();
        for (MBeanServer server : findServers()) {
            for (String domain : server.getDomains()) {
                Set<MBeanServer> servers = byDomain.get(domain);
                if (servers == null) {
                    servers = new HashSet<MBeanServer>();
                    byDomain.put(domain, servers);
                }
                servers.add(server);
            }
        }
        return byDomain;
    }

    private String findServerVersion(Map<String, Set<MBeanServer>> byDomain) {
        Set<MBeanServer> seen = new HashSet<MBeanServer>();
        for (Set<MBeanServer> servers : byDomain.values()) {
            for (MBeanServer server : servers) {
                if (!seen.add(server)) {
                    continue;
                }
                try {
                    for (ObjectName name : server.queryNames(new ObjectName(SERVER_PATTERN), null)) {
                        Object version = server.getAttribute(name, VERSION_ATTRIBUTE);
                        if (version != null) {
                            return version.toString();
                        }
                    }
                } catch (Exception e) {
                    logger.debug("No server version in " + server + ": " + e);
                }
            }
        }
        return null;
    }
}
