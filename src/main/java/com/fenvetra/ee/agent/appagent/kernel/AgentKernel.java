package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.AgentInfo;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.AgentConfiguration;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.RegistrationState;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentConfigResponse;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.KernelService;
import com.fenvetra.ee.agent.appagent.services.snapshot.Candidate;
import com.fenvetra.ee.agent.appagent.services.snapshot.RateLimiter;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotLimiter;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService3;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.AlternateCallStackSampler;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSampler3;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.StandardCallStackSampler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.Settings;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.agent.commonservices.ServiceListener;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.AggregatorProvider;
import com.fenvetra.ee.agent.configuration.AgentScheduler;
import com.fenvetra.ee.agent.util.AgentLogFile;
import com.fenvetra.ee.agent.util.AgentLogger;
import com.fenvetra.ee.agent.util.DefaultAgentLogger;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.AccountProfile;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.ControllerEventNotifier;
import com.fenvetra.ee.util.FileSizeLimiter;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.FileFilter;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.util.Map;

public class AgentKernel implements KernelService, IKernel {

    public static final String PROPERTY_PREFIX = "fenvetra.agent.";

    public static int loopFlag = 0;
    public static int counter = 0;
    public static int breakFlag = 0;

    private static final Logger logger = Logger.getLogger(AgentKernel.class.getName());
    private static final String UNKNOWN_VERSION = "unknown";

    private static volatile AgentKernel instance;

    private static volatile boolean enabled = true;
    private static volatile boolean initializing = true;
    private static volatile boolean bootstrapping = true;
    private static volatile boolean started;
    private static volatile boolean shuttingDown;
    private static volatile boolean shutdown;

    private volatile boolean monitoringEnabled = true;
    private volatile boolean suspended;
    private volatile ControllerSettings controllerSettings;

    public AgentKernel() {
        instance = this;
    }

    public static AgentKernel getInstance() {
        AgentKernel current = instance;
        if (current == null) {
            synchronized (AgentKernel.class) {
                current = instance;
                if (current == null) {
                    current = new AgentKernel();
                }
            }
        }
        return current;
    }

    public static AgentKernel getConfig() {
        return getInstance();
    }

    private static boolean flag(String name) {
        return Boolean.getBoolean(PROPERTY_PREFIX + name);
    }

    void setEnabled(boolean value) {
        enabled = value;
    }

    void markStarted() {
        initializing = false;
        bootstrapping = false;
        started = true;
    }

    void markShuttingDown() {
        shuttingDown = true;
    }

    void markShutdown() {
        shuttingDown = false;
        shutdown = true;
        enabled = false;
    }

    public boolean isEnabled() {
        return enabled && !shutdown;
    }

    public boolean isDisabled() {
        return !isEnabled();
    }

    public boolean isActive() {
        return started && isEnabled();
    }

    public boolean isInactive() {
        return !isActive();
    }

    public boolean isInitializing() {
        return initializing;
    }

    public boolean isBootstrapping() {
        return bootstrapping;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isReady() {
        return started && JavaAgent.isReady();
    }

    public boolean isShuttingDown() {
        return shuttingDown;
    }

    public boolean isShutdown() {
        return shutdown;
    }

    public boolean isInstrumentationDisabled() {
        return isDisabled() || flag("disableInstrumentation");
    }

    public boolean isBootstrapOnly() {
        return flag("bootstrapOnly");
    }

    public boolean isBciLockingDisabled() {
        return flag("disableBciLocking");
    }

    public boolean isMainClassLookupDisabled() {
        return flag("disableMainClassLookup");
    }

    public boolean isRestrictedMode() {
        return flag("restricted");
    }

    public boolean isRestricted() {
        return isRestrictedMode();
    }

    public boolean isUnsupported() {
        return flag("unsupported");
    }

    public boolean useBuiltInConfig() {
        return isUnsupported() || isRestrictedMode();
    }

    public boolean isDevMode() {
        return flag("devMode");
    }

    public boolean isDebugEnabled() {
        return flag("debug");
    }

    public boolean isDetailEnabled() {
        return isDebugEnabled() || flag("logAgentDetails");
    }

    public boolean isQuietLogging() {
        return flag("quietLogging");
    }

    public boolean isAutoReloadEnabled() {
        return !flag("disableAutoReload");
    }

    public boolean isConfigSnapshotMode() {
        return flag("configSnapshot");
    }

    public boolean isPassiveMode() {
        return flag("passive");
    }

    public boolean isUserExperienceEnabled() {
        return !flag("disableUserExperience");
    }

    public boolean isNewCorrelationFormat() {
        return flag("newCorrelationFormat");
    }

    public boolean isManaged() {
        return flag("managed");
    }

    public boolean isStandalone() {
        return JavaAgent.isStandalone();
    }

    public boolean isDotNet() {
        return false;
    }

    public AgentType getAgentType() {
        JavaAgent agent = JavaAgent.getInstance();
        return agent == null ? AgentType.APP_AGENT : agent.getAgentType();
    }

    public AgentInfo getAgentInfo() {
        return JavaAgent.getInstance() == null ? null : AgentInfo.getInstance();
    }

    public AccountProfile getAccountProfile() {
        return AgentConfiguration.getAccountProfile();
    }

    public BusinessTransactionType getDefaultBusinessTransactionType() {
        return AgentKernelLoader.getKernel().getBusinessTransactionType();
    }

    public TransactionEntryPointType getDefaultEntryPointType() {
        return getEntryPointType();
    }

    public ServiceListener getConfigResponseCallback() {
        return AgentKernelHolder.getKernel();
    }

    private static IAgentKernel kernel() {
        JavaAgent agent = JavaAgent.getInstance();
        return agent == null ? null : agent.getKernel();
    }

    public String getName() {
        IAgentKernel k = kernel();
        return k == null ? null : k.getAgentName();
    }

    public String getAgentInstallDir() {
        IAgentKernel k = kernel();
        return k == null ? null : k.getInstallDir();
    }

    public IConfigManager getConfigManager() {
        IAgentKernel k = kernel();
        return k == null ? null : k.getConfigManager();
    }

    public LifeCycleManager getLifeCycleManager() {
        IAgentKernel k = kernel();
        return k == null ? null : k.getLifeCycleManager();
    }

    public Instrumentation getInstrumentation() {
        IAgentKernel k = kernel();
        return k == null ? null : k.getInstrumentation();
    }

    public String getInstallDir() {
        return getAgentInstallDir();
    }

    public String getLogsDir() {
        IAgentKernel k = kernel();
        return k == null ? null : k.getLogsDir();
    }

    public String getAgentRuntimeDir() {
        IAgentKernel k = kernel();
        return k == null ? null : k.getAgentRuntimeDir();
    }

    public String getDescription() {
        return getClass().getSimpleName();
    }

    public String getVersion() {
        String version = AgentKernel.class.getPackage().getImplementationVersion();
        return version != null ? version : UNKNOWN_VERSION;
    }

    public String getAgentIdentity() {
        return ManagementFactory.getRuntimeMXBean().getName();
    }

    public String getPlatformName() {
        return "Java";
    }

    public String getComponentName() {
        return getPlatformName();
    }

    public String getAgentDisplayName() {
        return getComponentName();
    }

    public String getOverrideName() {
        return null;
    }

    public BusinessTransactionType getBusinessTransactionType() {
        return BusinessTransactionType.POJO;
    }

    public BusinessTransactionType getApplication() {
        return getBusinessTransactionType();
    }

    public TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.POJO;
    }

    public TransactionExitPointType getDbExitPointType() {
        return TransactionExitPointType.JDBC;
    }

    public boolean isInstrumentationEnabled() {
        return true;
    }

    public AgentLogger createAgentLogger(String configFileName, String processName) {
        return new DefaultAgentLogger();
    }

    public AgentLogger createBciEngine(String configFileName, String processName) {
        return createAgentLogger(configFileName, processName);
    }

    public Thread getTransactionThread(TransactionContext2 transactionContext) {
        return transactionContext.getThread();
    }

    public Thread createThread(TransactionContext2 transactionContext) {
        return getTransactionThread(transactionContext);
    }

    public Thread getThread(TransactionContext2 transactionContext) {
        return getTransactionThread(transactionContext);
    }

    public Thread getThread(ExitCallContext exitCallContext) {
        return Thread.currentThread();
    }

    public void initPointConfigurators(EntryPointConfigurator[] entryPointConfigurators,
                                       ExitPointConfigurator[] exitPointConfigurators,
                                       CacheMap<String, ExitPointConfigurator> classNameMap) {
    }

    public void registerInterceptors(EntryPointConfigurator[] entryPointConfigurators,
                                     ExitPointConfigurator[] exitPointConfigurators,
                                     CacheMap<String, ExitPointConfigurator> classNameMap) {
    }

    public void registerHandlers(EntryPointConfigurator[] entryPointConfigurators, ExitPointConfigurator[] exitPointConfigurators,
                                 CacheMap<String, ExitPointConfigurator> classNameMap) {
        initPointConfigurators(entryPointConfigurators, exitPointConfigurators, classNameMap);
        registerInterceptors(entryPointConfigurators, exitPointConfigurators, classNameMap);
    }

    public void rollLogFiles(File[] files, ControllerEventNotifier eventNotifier, File directory, FileFilter logFiles) {
    }

    public void limitFileSizes(File[] files, FileSizeLimiter limiter, File nodeProperties, FileFilter propertyFilter) {
    }

    public void addPerformanceCounters(Map<BTPerformanceCounterType, String> counters) {
    }

    public CallStackSampler3 createCallStackSampler(Scheduler scheduler, SnapshotContext snapshotContext,
                                                    AgentServices services, boolean enabled) {
        SnapshotLimiter limiter = new RateLimiter(SnapshotService3.callStackLimit, SnapshotService3.failureLimit);
        return enabled ? new StandardCallStackSampler(scheduler, limiter, services)
                : new AlternateCallStackSampler(scheduler, limiter, services);
    }

    public void attachTransactionContext(CallStackSampler3 sampler, TransactionContext2 transactionContext) {
        sampler.attach(transactionContext);
    }

    public void onSnapshotFlushed(CallStackSampler3 sampler, ExitCallContext exitCallContext) {
        if (logger.isDebugEnabled()) {
            logger.debug("Snapshot flushed for " + exitCallContext);
        }
    }

    public void decorateSegment(RequestSegmentData segment, Candidate candidate) {
    }

    public void initSnapshotService(SnapshotService snapshotService) {
    }

    public void registerSnapshotService(SnapshotService snapshotService) {
        initSnapshotService(snapshotService);
    }

    public Settings createSettings(AggregatorProvider aggregatorProvider) {
        return new MetricSettings(aggregatorProvider);
    }

    public Settings createSettings(AggregatorProvider aggregatorProvider, long metricFrequency) {
        return new MetricSettings(aggregatorProvider, metricFrequency);
    }

    public Settings createMetricsSettings(AggregatorProvider aggregatorProvider) {
        return createSettings(aggregatorProvider);
    }

    public Settings getMetricsSettings(AggregatorProvider aggregatorProvider, long metricFrequency) {
        return createSettings(aggregatorProvider, metricFrequency);
    }

    public ErrorSettings createRequestCounter(RequestCounter.Type requestCounterType) {
        return null;
    }

    public AgentLogFile openLogger(String directory, String fileName) {
        return new AgentLogFile(directory, fileName);
    }

    public void configureAgentContext(com.fenvetra.ee.agent.appagent.services.bciengine.AgentContext context, boolean enabled) {
    }

    public void attach(com.fenvetra.ee.agent.appagent.services.bciengine.AgentContext interceptorRegistry, boolean enabled) {
        configureAgentContext(interceptorRegistry, enabled);
    }

    public void applyExperimentalMode(boolean enabled) {
    }

    public void applyApplicationConfiguration(ApplicationConfiguration configuration, TransactionMonitorService monitor, Logger log) {
    }

    public void applyErrorConfiguration(ErrorConfiguration configuration, Logger log) {
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
        if (monitor != null) {
            monitor.getErrorCaptureService().applyConfiguration(configuration);
        }
    }

    public void applyConfigResponse(AgentConfigResponse configResponse, Logger log) {
    }

    public void notifyRequest(long requestStartTimestamp, long threadCpuTime, String className) {
    }

    public void applyControllerSettings(ControllerSettings settings) {
    }

    public void register(ControllerSettings settings) {
        this.controllerSettings = settings;
        applyControllerSettings(settings);
    }

    public void reloadConfig() {
    }

    public void resetConfig() {
    }

    public void flushConfig() {
    }

    public void syncConfig() {
        ControllerSettings settings = controllerSettings;
        if (settings != null && !suspended) {
            com.fenvetra.ee.agent.configuration.AgentConfiguration.getScheduler().schedule(settings);
        }
    }

    public void triggerUpdate() {
        syncConfig();
    }

    public void notifyConfigChanged() {
        flushConfig();
    }

    public void setMonitoringEnabled(boolean value) {
        this.monitoringEnabled = value;
    }

    public void suspend() {
        suspended = true;
        AgentScheduler.getInstance().suspend();
        logger.info(getDescription() + " suspended");
    }

    public void resume(RegistrationState.State state, Logger log) {
        suspended = false;
        AgentScheduler.getInstance().resume();
        log.info(getDescription() + " resumed, registration " + state);
    }
}
