package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.agent.commonservices.ServiceListener;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.ReregisterNodeTicket;
import com.fenvetra.ee.controller.api.dto.jmx.JMXMetricRule;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.util.spi.ControllerContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryConfig;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public abstract class ConfigRequest2 implements ServerRequest {
    private String pendingComponentName;
    private String accountKey;
    private String applicationName;
    private String componentName;
    private String nodeName;
    private String nodeNameOverride;
    private int componentResolverFlags;
    private boolean debug;
    private NameValuePair[] customPairs;
    private NameValuePair[] systemProperties;
    private String[] systemPropertyNames;
    private NameValuePair[] environmentVariables;
    private ReregisterNodeTicket ticket;
    private ServiceListener responseCallback;
    private long xmlConfigTimestamp;
    private long documentTimestamp;
    private long btConfigsTimestamp;
    private long btConfigsUpdateTimestamp;
    private long dataGathererTimestamp;
    private long infoPointTimestamp;
    private long exitPointTimestamp;
    private long configObjectsTimestamp;
    private long endpointTimestamp;
    private long collectionTimestamp;
    private long pbConfigTimestamp;
    private long cacheConfigTimestamp;
    private long memoryConfigTimestamp;
    private long machinesIPPortTimestamp;
    private long lastModificationTimestamp;
    private long lastTimestamp;
    private long jmxLastModified;
    private String[] jmxServerNames;
    private NodeProperties nodeProperties;
    private boolean success;
    private int statusCode;
    private long timestamp;
    private boolean configChanged;
    private boolean initialRequest;
    private boolean fullConfigRequest;
    private boolean fullRefreshRequested;
    private boolean forceFullRefresh;
    private boolean fullSync;
    private boolean reset;
    private boolean resetRequested;
    private boolean machinesIPPortReset;
    private boolean supportCrossAppCorrelation;
    private long nodeId;
    private String componentId;
    private String machineId;
    private String applicationId;
    private String serverId;
    private String vendorId;
    private String accountKeyJava;
    private String accountGuid;
    private String controllerGuid;
    private String hostSuffix;
    private String configFileText;
    private String xmlSettings;
    private Map<String, String> agentSettings;
    private Map<String, String> transactionAnalysisConfig;
    private TransactionConfig transactionSettings;
    private ApplicationConfiguration applicationConfiguration;
    private ErrorConfiguration errorConfiguration;
    private AppAgentExitCallInfo appAgentExitCallInfo;
    private LatestConfigChangeInfo<Set<Long>> appConfigChangeInfo;
    private LatestConfigChangeInfo<Set<Long>> pbaConfigChangeInfo;
    private AsyncTransactionConfigs asyncTransactionConfigs;
    private BTConfigurations btConfigurations;
    private BTConfigurations btConfigurationUpdates;
    private Set businessTransactions;
    private Collection whiteItems;
    private Collection diagnosticData;
    private CacheConfigurationInfo cacheConfigurationInfo;
    private MemoryConfigurationInfo memoryConfigurationInfo;
    private Map componentDetectorInfo;
    private Map deepDiveOverrides;
    private Map<String, Set<Object>> deletedEntities;
    private CustomExitPointDefinitons customExitPointDefinitions;
    private DataGathererConfigs dataGathererConfigs;
    private InfoPointGathererConfigs infoPointGathererConfigs;
    private JMXMetricRule[] jmxMetricRules;
    private JMXMetricRule[] genericJmxMetricRules;
    private long jmxLastModifiedServerSide;
    private MachinesIPPortConfig machinesIPPortConfig;
    private MachinesIPPortConfig nodeConfig;
    private ServiceEndpointDefinition[] serviceEndpointDefinitions;
    private ServiceEndpointMatchConfig[] serviceEndpointMatchConfigs;
    private Collection<BackendDiscoveryConfig> backendDiscoveryConfigs;
    private AppAgentOperationInfo appAgentOperationInfo;
    private Map<Long, AppAgentOperationStatus> operationStatuses;

    public String getPendingComponentName() {
        return this.pendingComponentName;
    }

    public void setPendingComponentName(String pendingComponentName) {
        this.pendingComponentName = pendingComponentName;
    }

    public String getAccountKey() {
        return this.accountKey;
    }

    public void setAccountKey(String accountKey) {
        this.accountKey = accountKey;
    }

    public String getApplicationName() {
        return this.applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getComponentName() {
        return this.componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public String getNodeName() {
        return this.nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getNodeNameOverride() {
        return this.nodeNameOverride;
    }

    public void setNodeNameOverride(String nodeNameOverride) {
        this.nodeNameOverride = nodeNameOverride;
    }

    public int getComponentResolverFlags() {
        return this.componentResolverFlags;
    }

    public void setComponentResolverFlags(int componentResolverFlags) {
        this.componentResolverFlags = componentResolverFlags;
    }

    public boolean isDebug() {
        return this.debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public NameValuePair[] getCustomPairs() {
        return this.customPairs;
    }

    public void setCustomPairs(NameValuePair[] customPairs) {
        this.customPairs = customPairs;
    }

    public NameValuePair[] getSystemProperties() {
        return this.systemProperties;
    }

    public void setSystemProperties(NameValuePair[] systemProperties) {
        this.systemProperties = systemProperties;
    }

    public String[] getSystemPropertyNames() {
        return this.systemPropertyNames;
    }

    public void setSystemPropertyNames(String[] systemPropertyNames) {
        this.systemPropertyNames = systemPropertyNames;
    }

    public NameValuePair[] getEnvironmentVariables() {
        return this.environmentVariables;
    }

    public void setEnvironmentVariables(NameValuePair[] environmentVariables) {
        this.environmentVariables = environmentVariables;
    }

    public ReregisterNodeTicket getTicket() {
        return this.ticket;
    }

    public void setTicket(ReregisterNodeTicket ticket) {
        this.ticket = ticket;
    }

    public ServiceListener getResponseCallback() {
        return this.responseCallback;
    }

    public void setResponseCallback(ServiceListener responseCallback) {
        this.responseCallback = responseCallback;
    }

    public long getXmlConfigTimestamp() {
        return this.xmlConfigTimestamp;
    }

    public void setXmlConfigTimestamp(long xmlConfigTimestamp) {
        this.xmlConfigTimestamp = xmlConfigTimestamp;
    }

    public long getDocumentTimestamp() {
        return this.documentTimestamp;
    }

    public void setDocumentTimestamp(long documentTimestamp) {
        this.documentTimestamp = documentTimestamp;
    }

    public long getBtConfigsTimestamp() {
        return this.btConfigsTimestamp;
    }

    public void setBtConfigsTimestamp(long btConfigsTimestamp) {
        this.btConfigsTimestamp = btConfigsTimestamp;
    }

    public long getBtConfigsUpdateTimestamp() {
        return this.btConfigsUpdateTimestamp;
    }

    public void setBtConfigsUpdateTimestamp(long btConfigsUpdateTimestamp) {
        this.btConfigsUpdateTimestamp = btConfigsUpdateTimestamp;
    }

    public long getDataGathererTimestamp() {
        return this.dataGathererTimestamp;
    }

    public void setDataGathererTimestamp(long dataGathererTimestamp) {
        this.dataGathererTimestamp = dataGathererTimestamp;
    }

    public long getInfoPointTimestamp() {
        return this.infoPointTimestamp;
    }

    public void setInfoPointTimestamp(long infoPointTimestamp) {
        this.infoPointTimestamp = infoPointTimestamp;
    }

    public long getExitPointTimestamp() {
        return this.exitPointTimestamp;
    }

    public void setExitPointTimestamp(long exitPointTimestamp) {
        this.exitPointTimestamp = exitPointTimestamp;
    }

    public long getConfigObjectsTimestamp() {
        return this.configObjectsTimestamp;
    }

    public void setConfigObjectsTimestamp(long configObjectsTimestamp) {
        this.configObjectsTimestamp = configObjectsTimestamp;
    }

    public long getEndpointTimestamp() {
        return this.endpointTimestamp;
    }

    public void setEndpointTimestamp(long endpointTimestamp) {
        this.endpointTimestamp = endpointTimestamp;
    }

    public long getCollectionTimestamp() {
        return this.collectionTimestamp;
    }

    public void setCollectionTimestamp(long collectionTimestamp) {
        this.collectionTimestamp = collectionTimestamp;
    }

    public long getPbConfigTimestamp() {
        return this.pbConfigTimestamp;
    }

    public void setPbConfigTimestamp(long pbConfigTimestamp) {
        this.pbConfigTimestamp = pbConfigTimestamp;
    }

    public long getCacheConfigTimestamp() {
        return this.cacheConfigTimestamp;
    }

    public void setCacheConfigTimestamp(long cacheConfigTimestamp) {
        this.cacheConfigTimestamp = cacheConfigTimestamp;
    }

    public long getMemoryConfigTimestamp() {
        return this.memoryConfigTimestamp;
    }

    public void setMemoryConfigTimestamp(long memoryConfigTimestamp) {
        this.memoryConfigTimestamp = memoryConfigTimestamp;
    }

    public long getMachinesIPPortTimestamp() {
        return this.machinesIPPortTimestamp;
    }

    public void setMachinesIPPortTimestamp(long machinesIPPortTimestamp) {
        this.machinesIPPortTimestamp = machinesIPPortTimestamp;
    }

    public long getLastModificationTimestamp() {
        return this.lastModificationTimestamp;
    }

    public void setLastModificationTimestamp(long lastModificationTimestamp) {
        this.lastModificationTimestamp = lastModificationTimestamp;
    }

    public long getLastTimestamp() {
        return this.lastTimestamp;
    }

    public void setLastTimestamp(long lastTimestamp) {
        this.lastTimestamp = lastTimestamp;
    }

    public long getJmxLastModified() {
        return this.jmxLastModified;
    }

    public void setJmxLastModified(long jmxLastModified) {
        this.jmxLastModified = jmxLastModified;
    }

    public String[] getJmxServerNames() {
        return this.jmxServerNames;
    }

    public void setJmxServerNames(String[] jmxServerNames) {
        this.jmxServerNames = jmxServerNames;
    }

    public NodeProperties getNodeProperties() {
        return this.nodeProperties;
    }

    public void setNodeProperties(NodeProperties nodeProperties) {
        this.nodeProperties = nodeProperties;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isConfigChanged() {
        return this.configChanged;
    }

    public void setConfigChanged(boolean configChanged) {
        this.configChanged = configChanged;
    }

    public boolean isInitialRequest() {
        return this.initialRequest;
    }

    public void setInitialRequest(boolean initialRequest) {
        this.initialRequest = initialRequest;
    }

    public boolean isFullConfigRequest() {
        return this.fullConfigRequest;
    }

    public void setFullConfigRequest(boolean fullConfigRequest) {
        this.fullConfigRequest = fullConfigRequest;
    }

    public boolean isFullRefreshRequested() {
        return this.fullRefreshRequested;
    }

    public void setFullRefreshRequested(boolean fullRefreshRequested) {
        this.fullRefreshRequested = fullRefreshRequested;
    }

    public boolean isForceFullRefresh() {
        return this.forceFullRefresh;
    }

    public void setForceFullRefresh(boolean forceFullRefresh) {
        this.forceFullRefresh = forceFullRefresh;
    }

    public boolean isFullSync() {
        return this.fullSync;
    }

    public void setFullSync(boolean fullSync) {
        this.fullSync = fullSync;
    }

    public boolean isReset() {
        return this.reset;
    }

    public void setReset(boolean reset) {
        this.reset = reset;
    }

    public boolean isResetRequested() {
        return this.resetRequested;
    }

    public void setResetRequested(boolean resetRequested) {
        this.resetRequested = resetRequested;
    }

    public boolean isMachinesIPPortReset() {
        return this.machinesIPPortReset;
    }

    public void setMachinesIPPortReset(boolean machinesIPPortReset) {
        this.machinesIPPortReset = machinesIPPortReset;
    }

    public boolean isSupportCrossAppCorrelation() {
        return this.supportCrossAppCorrelation;
    }

    public void setSupportCrossAppCorrelation(boolean supportCrossAppCorrelation) {
        this.supportCrossAppCorrelation = supportCrossAppCorrelation;
    }

    public long getNodeId() {
        return this.nodeId;
    }

    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }

    public String getComponentId() {
        return this.componentId;
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    public String getMachineId() {
        return this.machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public String getApplicationId() {
        return this.applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getServerId() {
        return this.serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getVendorId() {
        return this.vendorId;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }

    public String getAccountKeyJava() {
        return this.accountKeyJava;
    }

    public void setAccountKeyJava(String accountKeyJava) {
        this.accountKeyJava = accountKeyJava;
    }

    public String getAccountGuid() {
        return this.accountGuid;
    }

    public void setAccountGuid(String accountGuid) {
        this.accountGuid = accountGuid;
    }

    public String getControllerGuid() {
        return this.controllerGuid;
    }

    public void setControllerGuid(String controllerGuid) {
        this.controllerGuid = controllerGuid;
    }

    public String getHostSuffix() {
        return this.hostSuffix;
    }

    public void setHostSuffix(String hostSuffix) {
        this.hostSuffix = hostSuffix;
    }

    public String getConfigFileText() {
        return this.configFileText;
    }

    public void setConfigFileText(String configFileText) {
        this.configFileText = configFileText;
    }

    public String getXmlSettings() {
        return this.xmlSettings;
    }

    public void setXmlSettings(String xmlSettings) {
        this.xmlSettings = xmlSettings;
    }

    public Map<String, String> getAgentSettings() {
        return this.agentSettings;
    }

    public void setAgentSettings(Map<String, String> agentSettings) {
        this.agentSettings = agentSettings;
    }

    public Map<String, String> getTransactionAnalysisConfig() {
        return this.transactionAnalysisConfig;
    }

    public void setTransactionAnalysisConfig(Map<String, String> transactionAnalysisConfig) {
        this.transactionAnalysisConfig = transactionAnalysisConfig;
    }

    public TransactionConfig getTransactionSettings() {
        return this.transactionSettings;
    }

    public void setTransactionSettings(TransactionConfig transactionSettings) {
        this.transactionSettings = transactionSettings;
    }

    public ApplicationConfiguration getApplicationConfiguration() {
        return this.applicationConfiguration;
    }

    public void setApplicationConfiguration(ApplicationConfiguration applicationConfiguration) {
        this.applicationConfiguration = applicationConfiguration;
    }

    public ErrorConfiguration getErrorConfiguration() {
        return this.errorConfiguration;
    }

    public void setErrorConfiguration(ErrorConfiguration errorConfiguration) {
        this.errorConfiguration = errorConfiguration;
    }

    public AppAgentExitCallInfo getAppAgentExitCallInfo() {
        return this.appAgentExitCallInfo;
    }

    public void setAppAgentExitCallInfo(AppAgentExitCallInfo appAgentExitCallInfo) {
        this.appAgentExitCallInfo = appAgentExitCallInfo;
    }

    public LatestConfigChangeInfo<Set<Long>> getAppConfigChangeInfo() {
        return this.appConfigChangeInfo;
    }

    public void setAppConfigChangeInfo(LatestConfigChangeInfo<Set<Long>> appConfigChangeInfo) {
        this.appConfigChangeInfo = appConfigChangeInfo;
    }

    public LatestConfigChangeInfo<Set<Long>> getPbaConfigChangeInfo() {
        return this.pbaConfigChangeInfo;
    }

    public void setPbaConfigChangeInfo(LatestConfigChangeInfo<Set<Long>> pbaConfigChangeInfo) {
        this.pbaConfigChangeInfo = pbaConfigChangeInfo;
    }

    public AsyncTransactionConfigs getAsyncTransactionConfigs() {
        return this.asyncTransactionConfigs;
    }

    public void setAsyncTransactionConfigs(AsyncTransactionConfigs asyncTransactionConfigs) {
        this.asyncTransactionConfigs = asyncTransactionConfigs;
    }

    public BTConfigurations getBTConfigurations() {
        return this.btConfigurations;
    }

    public void setBTConfigurations(BTConfigurations btConfigurations) {
        this.btConfigurations = btConfigurations;
    }

    public BTConfigurations getBTConfigurationUpdates() {
        return this.btConfigurationUpdates;
    }

    public void setBTConfigurationUpdates(BTConfigurations btConfigurationUpdates) {
        this.btConfigurationUpdates = btConfigurationUpdates;
    }

    public Set getBusinessTransactions() {
        return this.businessTransactions;
    }

    public void setBusinessTransactions(Set businessTransactions) {
        this.businessTransactions = businessTransactions;
    }

    public Collection getWhiteItems() {
        return this.whiteItems;
    }

    public void setWhiteItems(Collection whiteItems) {
        this.whiteItems = whiteItems;
    }

    public Collection getDiagnosticData() {
        return this.diagnosticData;
    }

    public void setDiagnosticData(Collection diagnosticData) {
        this.diagnosticData = diagnosticData;
    }

    public CacheConfigurationInfo getCacheConfigurationInfo() {
        return this.cacheConfigurationInfo;
    }

    public void setCacheConfigurationInfo(CacheConfigurationInfo cacheConfigurationInfo) {
        this.cacheConfigurationInfo = cacheConfigurationInfo;
    }

    public MemoryConfigurationInfo getMemoryConfigurationInfo() {
        return this.memoryConfigurationInfo;
    }

    public void setMemoryConfigurationInfo(MemoryConfigurationInfo memoryConfigurationInfo) {
        this.memoryConfigurationInfo = memoryConfigurationInfo;
    }

    public Map getComponentDetectorInfo() {
        return this.componentDetectorInfo;
    }

    public void setComponentDetectorInfo(Map componentDetectorInfo) {
        this.componentDetectorInfo = componentDetectorInfo;
    }

    public Map getDeepDiveOverrides() {
        return this.deepDiveOverrides;
    }

    public void setDeepDiveOverrides(Map deepDiveOverrides) {
        this.deepDiveOverrides = deepDiveOverrides;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> Map<String, Set<T>> getDeletedEntities() {
        return (Map) this.deletedEntities;
    }

    public void setDeletedEntities(Map<String, Set<Object>> deletedEntities) {
        this.deletedEntities = deletedEntities;
    }

    public CustomExitPointDefinitons getCustomExitPointDefinitions() {
        return this.customExitPointDefinitions;
    }

    public void setCustomExitPointDefinitions(CustomExitPointDefinitons customExitPointDefinitions) {
        this.customExitPointDefinitions = customExitPointDefinitions;
    }

    public CustomExitPointDefinitons getCustomExitPoints() {
        return this.customExitPointDefinitions;
    }

    public DataGathererConfigs getDataGathererConfigs() {
        return this.dataGathererConfigs;
    }

    public void setDataGathererConfigs(DataGathererConfigs dataGathererConfigs) {
        this.dataGathererConfigs = dataGathererConfigs;
    }

    public InfoPointGathererConfigs getInfoPointGathererConfigs() {
        return this.infoPointGathererConfigs;
    }

    public void setInfoPointGathererConfigs(InfoPointGathererConfigs infoPointGathererConfigs) {
        this.infoPointGathererConfigs = infoPointGathererConfigs;
    }

    public JMXMetricRule[] getJmxMetricRules() {
        return this.jmxMetricRules;
    }

    public void setJmxMetricRules(JMXMetricRule[] jmxMetricRules) {
        this.jmxMetricRules = jmxMetricRules;
    }

    public JMXMetricRule[] getGenericJmxMetricRules() {
        return this.genericJmxMetricRules;
    }

    public void setGenericJmxMetricRules(JMXMetricRule[] genericJmxMetricRules) {
        this.genericJmxMetricRules = genericJmxMetricRules;
    }

    public long getJmxLastModifiedServerSide() {
        return this.jmxLastModifiedServerSide;
    }

    public void setJmxLastModifiedServerSide(long jmxLastModifiedServerSide) {
        this.jmxLastModifiedServerSide = jmxLastModifiedServerSide;
    }

    public MachinesIPPortConfig getMachinesIPPortConfig() {
        return this.machinesIPPortConfig;
    }

    public void setMachinesIPPortConfig(MachinesIPPortConfig machinesIPPortConfig) {
        this.machinesIPPortConfig = machinesIPPortConfig;
    }

    public MachinesIPPortConfig getNodeConfig() {
        return this.nodeConfig;
    }

    public void setNodeConfig(MachinesIPPortConfig nodeConfig) {
        this.nodeConfig = nodeConfig;
    }

    public ServiceEndpointDefinition[] getServiceEndpointDefinitions() {
        return this.serviceEndpointDefinitions;
    }

    public void setServiceEndpointDefinitions(ServiceEndpointDefinition[] serviceEndpointDefinitions) {
        this.serviceEndpointDefinitions = serviceEndpointDefinitions;
    }

    public ServiceEndpointMatchConfig[] getServiceEndpointMatchConfigs() {
        return this.serviceEndpointMatchConfigs;
    }

    public void setServiceEndpointMatchConfigs(ServiceEndpointMatchConfig[] serviceEndpointMatchConfigs) {
        this.serviceEndpointMatchConfigs = serviceEndpointMatchConfigs;
    }

    private String uniqueHostId;
    private String nodeUniqueLocalId;

    public void setHostInfo(String uniqueHostId, String nodeUniqueLocalId) {
        this.uniqueHostId = uniqueHostId;
        this.nodeUniqueLocalId = nodeUniqueLocalId;
    }

    public String getUniqueHostId() {
        return this.uniqueHostId;
    }

    public String getNodeUniqueLocalId() {
        return this.nodeUniqueLocalId;
    }

    public void reset() {
        this.customPairs = null;
        this.systemProperties = null;
        this.systemPropertyNames = null;
        this.environmentVariables = null;
        this.ticket = null;
    }

    public Collection<BackendDiscoveryConfig> getBackendDiscoveryConfigs() {
        return this.backendDiscoveryConfigs;
    }

    public void setBackendDiscoveryConfigs(Collection<BackendDiscoveryConfig> backendDiscoveryConfigs) {
        this.backendDiscoveryConfigs = backendDiscoveryConfigs;
    }

    public AppAgentOperationInfo getAppAgentOperationInfo() {
        return this.appAgentOperationInfo;
    }

    public void setAppAgentOperationInfo(AppAgentOperationInfo appAgentOperationInfo) {
        this.appAgentOperationInfo = appAgentOperationInfo;
    }

    public Map<Long, AppAgentOperationStatus> getOperationStatuses() {
        return this.operationStatuses;
    }

    public void setOperationStatuses(Map<Long, AppAgentOperationStatus> operationStatuses) {
        this.operationStatuses = operationStatuses;
    }

    public abstract ControllerContext send();
}
