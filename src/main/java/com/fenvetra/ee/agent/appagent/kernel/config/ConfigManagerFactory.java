package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.AppAgentConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.configuration.ConfigurationException;
import com.fenvetra.ee.agent.resolver.AgentResolver;
import com.fenvetra.ee.agent.resolver.ResolverSettings;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

public class ConfigManagerFactory {

    public static IConfigManager create(String installDir, String runtimeDir, String logsDir, String agentName,
                                        Properties configProperties, ResolverSettings resolverSettings, String agentArgs)
            throws ConfigurationException {
        JavaAgent agent = JavaAgent.getInstance();
        AgentResolver resolver = new AgentResolver(resolverSettings, agentName,
                agent == null ? null : agent.getSelfServiceIdentity());
        return new AppAgentConfigManager(installDir, runtimeDir, logsDir, agentName, AgentConfiguration.getScheduler(),
                resolver, hostName(configProperties));
    }

    private static String hostName(Properties configProperties) {
        String uniqueHost = configProperties == null ? null : configProperties.getProperty(ResolverSettings.UNIQUE_HOST_PROPERTY);
        if (uniqueHost != null) {
            return uniqueHost;
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
