package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigConstants;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.NamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRegistry;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Configuration of one kind of entry point: its match point configuration,
 * its service endpoints, the agent settings and XML configuration it was given
 * and the lookup that discovers its business transactions. Each kind of entry
 * point supplies its type, its lookup and its instrumentation.
 */
public abstract class EntryPointConfigurator implements DetectionContext {
    private final ServiceEndpointRegistry serviceEndpointRegistry = new ServiceEndpointRegistry();
    private final NamingSchemes namingSchemes = new NamingSchemes();
    private volatile TransactionMatchPointConfig matchPointConfig;
    private volatile ConfigConstants config;
    private volatile ConfigData agentConfig;
    private volatile IConfigManager configManager;
    private volatile boolean initialized;

    public abstract TransactionEntryPointType getEntryPoint();

    public abstract BTLookup getLookup();

    public abstract void instrument(InstrumentationContext instrumentationContext, SnapshotContext snapshotContext);

    public BTLookup getBTLookup() {
        return getLookup();
    }

    public TransactionMatchPointConfig getMatchPointConfig() {
        return matchPointConfig;
    }

    protected void setMatchPointConfig(TransactionMatchPointConfig matchPointConfig) {
        this.matchPointConfig = matchPointConfig;
    }

    public boolean isEnabled() {
        TransactionMatchPointConfig current = matchPointConfig;
        return current == null || current.isEnabled();
    }

    public boolean isDiscoveryEnabled() {
        TransactionMatchPointConfig current = matchPointConfig;
        return current != null && current.getDiscoveryConfig() != null && current.getDiscoveryConfig().isEnabled();
    }

    public NamingSchemes getNamingSchemes() {
        return namingSchemes;
    }

    public ServiceEndpointRegistry getServiceEndpointRegistry() {
        return serviceEndpointRegistry;
    }

    public void configure(ConfigData agentConfig, IConfigManager configManager) {
        this.agentConfig = agentConfig;
        this.configManager = configManager;
    }

    protected IConfigManager getConfigManager() {
        return configManager;
    }

    public void applyXmlConfig(ConfigConstants config) throws TransactionKey {
        if (config == null) {
            throw new TransactionKey("No configuration for entry point " + getEntryPoint(), null);
        }
        this.config = config;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void initMatchConfigs(List<ServiceEndpointMatchConfig> matchConfigs) {
        updateMatchConfigs(matchConfigs);
        initialized = true;
    }

    public void updateMatchConfigs(List<ServiceEndpointMatchConfig> matchConfigs) {
        serviceEndpointRegistry.setMatchConfigs(matchConfigs);
    }

    public void initEndpointDefinitions(List<ServiceEndpointDefinition> definitions) {
        updateEndpointDefinitions(definitions);
        initialized = true;
    }

    public void updateEndpointDefinitions(List<ServiceEndpointDefinition> definitions) {
        serviceEndpointRegistry.setDefinitions(definitions);
    }

    public void initConfig(ConfigConstants config) {
        updateConfig(config);
        initialized = true;
    }

    public void updateConfig(ConfigConstants config) {
        this.config = config;
    }

    /**
     * The naming schemes of this kind of entry point, by the scheme type that discovery names.
     */
    public static final class NamingSchemes {
        private final Map<String, NamingScheme> schemes = new ConcurrentHashMap<String, NamingScheme>();

        public void register(String type, NamingScheme scheme) {
            schemes.put(type, scheme);
        }

        public NamingScheme getNamingScheme(String type) {
            return type != null ? schemes.get(type) : null;
        }
    }
}
