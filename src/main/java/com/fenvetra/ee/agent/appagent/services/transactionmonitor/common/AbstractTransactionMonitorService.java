package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BTLookup;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DefaultDiscoveryStrategyResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigConstants;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigUpdate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.DiscoveryStrategyResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.TransactionMatchPointConfigReader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRegistry;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.matchrule.EntryPointDetector;
import com.fenvetra.matchrule.ServiceDescriptor;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the services that monitor one kind of entry point. The transaction
 * monitor service drives them as entry point configurators: it configures
 * them, instruments them and hands on configuration and service endpoint
 * changes. The monitors of the different entry points name the steps of this
 * lifecycle differently; each step here falls through its alternative names,
 * so that whichever one a monitor implements is the one that runs.
 */
public abstract class AbstractTransactionMonitorService extends EntryPointConfigurator {
    private static final Logger LOG = Logger.getLogger(AbstractTransactionMonitorService.class.getName());

    protected final AgentContext serviceContext = TransactionMonitorService.getTransactionMonitor();
    protected final AgentContext context = this.serviceContext;
    protected final Registry<Object> entryPointRegistry = new Registry<Object>();
    protected final Registry<Object> entryRules = new Registry<Object>();
    protected volatile ConfigData serviceConfig;
    protected final Registry<Object> detectorRegistry = new Registry<Object>();
    protected final Registry<Object> endpointRegistry = new Registry<Object>();
    protected final Registry<Object> handlerRegistry = new Registry<Object>();
    protected final Registry<Object> taskRegistry = new Registry<Object>();
    protected final MatchPointRegistry matchPointRegistry = new MatchPointRegistry();
    protected String serviceName = getClass().getSimpleName();

    private final List<Observer> observers = new CopyOnWriteArrayList<Observer>();
    private volatile EntryPointDetector detector;
    private volatile ServiceDescriptor descriptor;
    private volatile boolean active;
    private volatile InstrumentationContext instrumentationContext;
    private volatile SnapshotContext snapshotContext;
    private volatile DiscoveryStrategyResolver defaultResolver;

    // ---- identity ----

    public TransactionEntryPointType getEntryPoint() {
        Object[] configurators = TransactionMonitorService.entryPointDemarcators;
        for (int i = 0; i < configurators.length; i++) {
            if (configurators[i] == this) {
                return TransactionEntryPointType.values()[i];
            }
        }
        return null;
    }

    protected String getServiceName() {
        return this.serviceName;
    }

    protected String getMonitorName() {
        return getServiceName();
    }

    public BTLookup getLookup() {
        return getDiscoveryStrategyResolver();
    }

    public DiscoveryStrategyResolver getDiscoveryStrategyResolver() {
        return getStrategyResolver();
    }

    public DiscoveryStrategyResolver getStrategyResolver() {
        return getConfig();
    }

    public DiscoveryStrategyResolver getConfig() {
        if (this.defaultResolver == null) {
            synchronized (this) {
                if (this.defaultResolver == null) {
                    this.defaultResolver = new DefaultDiscoveryStrategyResolver();
                }
            }
        }
        return this.defaultResolver;
    }

    // ---- configuration ----

    public void initialize(ConfigData configData, IConfigManager configManager) {
        super.configure(configData, configManager);
    }

    @Override
    public void configure(ConfigData configData, IConfigManager configManager) {
        this.serviceConfig = configData;
        initialize(configData, configManager);
    }

    public boolean isRequired() {
        return isEnabled();
    }

    public boolean isStarted() {
        return this.active;
    }

    public boolean isActive() {
        return this.active && !isPaused();
    }

    public boolean isPaused() {
        TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
        return monitor != null && monitor.isPaused();
    }

    public TransactionMatchPointConfig getTransactionConfig() {
        return getMatchPointConfig();
    }

    public ServiceEndpointRegistry getServiceEndpoints() {
        return getServiceEndpointRegistry();
    }

    public ServiceEndpointRegistry getEndpoints() {
        return getServiceEndpointRegistry();
    }

    public void addObserver(Observer observer) {
        if (observer != null && !this.observers.contains(observer)) {
            this.observers.add(observer);
        }
    }

    private void notifyObservers() {
        for (Observer observer : this.observers) {
            observer.update(null, this);
        }
    }

    // ---- instrumentation ----

    @Override
    public void instrument(InstrumentationContext instrumentationContext, SnapshotContext snapshotContext) {
        this.instrumentationContext = instrumentationContext;
        this.snapshotContext = snapshotContext;
        getDetector();
        if (this.descriptor == null) {
            this.descriptor = createServiceDescriptor();
        }
        registerInterceptors();
        onInstrumentationReady(instrumentationContext, snapshotContext);
        start();
    }

    private EntryPointDetector getDetector() {
        if (this.detector == null) {
            this.detector = createEntryPointDetector();
            if (this.detector != null) {
                this.detectorRegistry.add(this.detector);
            }
        }
        return this.detector;
    }

    protected void refreshInstrumentation() {
        InstrumentationContext context = this.instrumentationContext;
        if (context != null) {
            registerInterceptors();
            onTransaction(context, this.snapshotContext);
        }
    }

    protected EntryPointDetector createEntryPointDetector() {
        return createEngine();
    }

    protected EntryPointDetector createEngine() {
        return createDefaultContext();
    }

    protected EntryPointDetector createDefaultContext() {
        return null;
    }

    protected ServiceDescriptor createServiceDescriptor() {
        return null;
    }

    protected void registerInterceptors() {
        registerEntryRules();
    }

    protected void registerEntryRules() {
        registerEntryPointDetector();
    }

    protected void registerEntryPointDetector() {
        registerStartupTasks();
    }

    protected void registerStartupTasks() {
        registerHandlers();
    }

    protected void registerHandlers() {
    }

    public void onInstrumentationReady(InstrumentationContext instrumentationContext, SnapshotContext snapshotContext) {
        startMonitoring(instrumentationContext, snapshotContext);
    }

    public void startMonitoring(InstrumentationContext instrumentationContext, SnapshotContext snapshotContext) {
        initialize(instrumentationContext, snapshotContext);
    }

    public void initialize(InstrumentationContext instrumentationContext, SnapshotContext snapshotContext) {
        startInstrumentation(instrumentationContext, snapshotContext);
    }

    public void startInstrumentation(InstrumentationContext instrumentationContext, SnapshotContext snapshotContext) {
        onTransaction(instrumentationContext, snapshotContext);
    }

    public void onTransaction(InstrumentationContext instrumentationContext, SnapshotContext snapshotContext) {
    }

    public void start() {
        this.active = true;
        LOG.info("Started entry point monitor " + getMonitorName());
    }

    // ---- configuration changes ----

    @Override
    public void applyXmlConfig(ConfigConstants config) throws TransactionKey {
        super.applyXmlConfig(config);
        updateConfig(new ConfigUpdate(config));
    }

    @Override
    public void updateConfig(ConfigConstants config) {
        super.updateConfig(config);
        try {
            updateConfig(new ConfigUpdate(config));
        } catch (TransactionKey e) {
            LOG.warn("Configuration not applied to " + getMonitorName(), e);
        }
    }

    public void updateConfig(ConfigUpdate configUpdate) throws TransactionKey {
        applyConfig(configUpdate);
    }

    public void applyConfig(ConfigUpdate configUpdate) throws TransactionKey {
        onConfigUpdate(configUpdate);
    }

    public void onConfigUpdate(ConfigUpdate configUpdate) throws TransactionKey {
        if (configUpdate == null) {
            throw new TransactionKey("No configuration update for " + getMonitorName(), null);
        }
        TransactionMatchPointConfig matchPointConfig = new TransactionMatchPointConfigReader(
                configUpdate.getElement(getMonitorName()), getDetector(), getDiscoveryStrategyResolver()).parseConfig();
        setMatchPointConfig(matchPointConfig);
        if (isStarted()) {
            onMatchPointConfigChanged(matchPointConfig);
        }
    }

    @Override
    public void updateEndpointDefinitions(List<ServiceEndpointDefinition> definitions) {
        updateServiceEndpointDefinitions(definitions);
    }

    @Override
    public void updateMatchConfigs(List<ServiceEndpointMatchConfig> matchConfigs) {
        updateServiceEndpointMatchConfigs(matchConfigs);
    }

    public void updateServiceEndpointDefinitions(List<ServiceEndpointDefinition> definitions) {
        updateServiceEndpoints(definitions);
    }

    public void updateServiceEndpoints(List<ServiceEndpointDefinition> definitions) {
        setServiceEndpointDefinitions(definitions);
    }

    public void setServiceEndpointDefinitions(List<ServiceEndpointDefinition> definitions) {
        applyEndpointDefinitions(definitions);
    }

    public void applyEndpointDefinitions(List<ServiceEndpointDefinition> definitions) {
        super.updateEndpointDefinitions(definitions);
    }

    public void updateServiceEndpointMatchConfigs(List<ServiceEndpointMatchConfig> matchConfigs) {
        setServiceEndpointMatchConfigs(matchConfigs);
    }

    public void setServiceEndpointMatchConfigs(List<ServiceEndpointMatchConfig> matchConfigs) {
        applyEndpointMatchConfigs(matchConfigs);
    }

    public void applyEndpointMatchConfigs(List<ServiceEndpointMatchConfig> matchConfigs) {
        super.updateMatchConfigs(matchConfigs);
    }

    public void onMatchPointConfigChanged(TransactionMatchPointConfig matchPointConfig) {
        updateMatchPointConfig(matchPointConfig);
    }

    public void updateMatchPointConfig(TransactionMatchPointConfig matchPointConfig) {
        this.matchPointRegistry.update(matchPointConfig);
    }

    public void clearMatchPoint() {
        clearMatchPointConfig();
    }

    public void clearMatchPointConfig() {
        this.matchPointRegistry.update(null);
    }

    // ---- shutdown ----

    public void shutdown() {
        stop();
    }

    public void stop() {
        this.active = false;
        LOG.info("Stopped entry point monitor " + getMonitorName());
    }

    public void unsupported() {
        unsupportedAction();
    }

    public void unsupportedAction() {
        throw new UnsupportedOperationException(getMonitorName());
    }

    /**
     * What a monitor registered: detectors, endpoint interceptors, handlers or
     * startup tasks.
     */
    protected static class Registry<T> {
        private final List<T> entries = new CopyOnWriteArrayList<T>();

        public void add(T entry) {
            if (entry != null) {
                this.entries.add(entry);
            }
        }

        public void register(T entry) {
            add(entry);
        }
    }

    /**
     * Holds the current match point configuration and tells the observers of
     * the monitor when it changes.
     */
    protected class MatchPointRegistry {
        public void update(TransactionMatchPointConfig matchPointConfig) {
            setMatchPointConfig(matchPointConfig);
            notifyObservers();
        }
    }
}
