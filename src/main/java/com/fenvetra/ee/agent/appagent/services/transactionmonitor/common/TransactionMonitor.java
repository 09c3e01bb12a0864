package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.AppAgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.AgentConfiguration;
import com.fenvetra.ee.agent.appagent.kernel.spi.EventPublisher;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.DeadlockDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMetricRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallConfigHandler;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugSnapshotEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.HotspotTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotMethodRegistrar;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService3;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CorrelatedTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CorrelationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointDiagnostics;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointPolicy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointTracker;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.util.javaspecific.ThreadSafeList;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentPolicy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AsyncExitInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AsyncHandoff;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.IReportHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionEvent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AsyncTimingReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AsyncManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BTContextRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BTProvider;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BciEngine;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallGraphTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ComponentEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CorrelationHeaderGenerator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CustomExitPointFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DebugConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DiagnosticSampler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DiscoveryTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorCollector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallAggregator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallStatistics;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InstrumentationManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptorState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.MonitorConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.OverflowBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ProtectedCallRecorder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.RegistrationRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.SnapshotStatistics;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.SnapshotTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.StallDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.StateManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.SuppressionState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadExecutionTimer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService7;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionTimer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.XbtRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CacheListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.NameResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitCallMetricCache;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricsRecorder2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricsStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorCaptureService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumRequestState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumValueProvider;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.rest.controller.request.AsyncTransactionConfigs;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.ee.util.javaspecific.CounterState;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The transaction monitor that the service creates: it binds transactions to
 * threads, tracks those in flight, owns the registries and recorders that the
 * interceptors use and answers the monitor settings from the agent
 * configuration.
 */
public class TransactionMonitor implements AgentContext {
    private static final Logger LOG = Logger.getLogger(TransactionMonitor.class.getName());

    private static final int DEFAULT_BT_LIMIT = 200;
    private static final int DEFAULT_DISCOVERY_LIMIT = 50;
    private static final int DEFAULT_MAX_EXIT_CALLS = 2000;
    private static final int DEFAULT_MAX_CHAIN_LENGTH = 20;
    private static final int MAX_SEEN_REQUESTS = 10000;
    private static final double MEMORY_PRESSURE_RATIO = 0.9d;

    public static boolean altFlow;
    public static boolean alternateFlow;
    public static boolean breakFlag;
    public static boolean controlFlag;
    public static boolean debug;
    public static boolean fallThrough;
    public static boolean flowControl;
    public static boolean flowFlag;
    public static boolean pc;
    public static boolean singleEvent;
    public static boolean singlePass;

    private static volatile TransactionMonitor instance;
    private static final ConcurrentMap<TransactionContext2, Long> inflight = new ConcurrentHashMap<TransactionContext2, Long>();
    private static final Set<TransactionContext2> candidates = Collections.newSetFromMap(new ConcurrentHashMap<TransactionContext2, Boolean>());
    private static final List<Observer> observers = new CopyOnWriteArrayList<Observer>();
    private static final ChangeNotifier notifier = new ChangeNotifier();
    private static final ExitCallFinder EXIT_CALL_FINDER = new ExitCallFinder();

    public final Counter btLimit = new CounterState(DEFAULT_BT_LIMIT);
    public final AtomicInteger businessTransactionLimit = new AtomicInteger(DEFAULT_BT_LIMIT);
    public final DiscoveryLimit serviceHost = new DiscoveryLimit(DEFAULT_DISCOVERY_LIMIT);

    private final ThreadLocal<ThreadState> threadStates = new ThreadLocal<ThreadState>() {
        @Override
        protected ThreadState initialValue() {
            return new ThreadState();
        }
    };
    private final ConcurrentMap<Object, TransactionState> continuingStates = new ConcurrentHashMap<Object, TransactionState>();
    private final Set<String> trackedNames = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Set<String> skippedDiscoveries = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Set<TransactionContext2> asyncTransactions = Collections.newSetFromMap(new ConcurrentHashMap<TransactionContext2, Boolean>());
    private final Set<String> seenRequests = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Set<String> knownComponents = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Map<String, ServletMatchRule> entryPoints = new ConcurrentHashMap<String, ServletMatchRule>();
    private final Map<Long, BusinessTransaction2> transactions = new ConcurrentHashMap<Long, BusinessTransaction2>();
    private final Map<Long, AtomicInteger> errorReports = new ConcurrentHashMap<Long, AtomicInteger>();
    private final Map<TransactionContext2, RootNodeDescriptor> callGraphRoots = new ConcurrentHashMap<TransactionContext2, RootNodeDescriptor>();
    private final Map<TransactionContext2, HotspotTracker> hotspotSnapshots = new ConcurrentHashMap<TransactionContext2, HotspotTracker>();
    private final Map<String, Integer> tags = new ConcurrentHashMap<String, Integer>();
    private final Set<String> correlationIds = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Queue<RegistrationRequest> registrationRequests = new ConcurrentLinkedQueue<RegistrationRequest>();
    private final List<CacheListener> cacheListeners = new CopyOnWriteArrayList<CacheListener>();
    private final List<Runnable> cacheSweepers = new CopyOnWriteArrayList<Runnable>();
    private final AtomicLong skippedTransactions = new AtomicLong();
    private final AtomicLong matchedTransactions = new AtomicLong();
    private final AtomicLong registeredTransactions = new AtomicLong();
    private final AtomicLong startedTransactions = new AtomicLong();
    private final AtomicLong crossAppCalls = new AtomicLong();
    private final AtomicLong stalledTransactions = new AtomicLong();
    private final AtomicLong abandonedTransactions = new AtomicLong();
    private final Set<String> receivedUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final NameResolver nameResolver = new CorrelationHeaderBuilder2();
    private final AtomicBoolean headerSizeWarningLogged = new AtomicBoolean();
    private final Settings settings = new Settings();
    private final InflightTransactions inflightTransactions = new InflightTransactions();

    private final BusinessTransactionRegistry btRegistry = new BusinessTransactionRegistry();
    private final BTProvider btProvider = new BTProvider();
    private final DiscoveryTracker discoveryTracker = new DiscoveryTracker();
    private final ExitPointConfig exitPointConfig = new ExitPointConfig();
    private final ExitPointFilter exitPointFilter = new CustomExitPointFilter(true);
    private final ExitCallAggregator exitCallAggregator = new ExitCallAggregator();
    private final ProtectedCallRecorder protectedCallRecorder = new ProtectedCallRecorder();
    private final SnapshotTracker snapshotTracker = new SnapshotTracker();
    private final SnapshotStatistics snapshotStatistics = new SnapshotStatistics();
    private final ErrorCollector errorCollector = new ErrorCollector();
    private final CallGraphTracker callGraphTracker = new CallGraphTracker();
    private final InterceptorState interceptorState = new InterceptorState();
    private final AsyncManager asyncManager = new AsyncManager();
    private final InstrumentationManager instrumentationManager = new InstrumentationManager();
    private final ContextStore contextStore = new TransactionContextCache();
    private final OverflowBackendResolver overflowBackendResolver = new OverflowBackendResolver();
    private final XbtRegistry xbtRegistry = new XbtRegistry();
    private final DebugConfig debugConfig = new DebugConfig();
    private final CorrelationHeaderGenerator correlationHeaderGenerator = new CorrelationHeaderGenerator();
    private final EntryPointRegistry entryPointRegistry = new EntryPointRegistry();
    private final StateManager stateManager = new StateManager();
    private final SuppressionState suppressionState = new SuppressionState();
    private final BciEngine bciEngine = new BciEngine();
    private final MonitorConfiguration monitorConfiguration = new MonitorConfiguration();
    private final MetricReporter metricReporter = new MetricReporter();
    private final ExitCallRecorder exitCallRecorder = new ExitCallRecorder();
    private final ExitCallRegistry exitCallRegistry = new ExitCallRegistry(this, this.exitPointFilter);
    private final EumValueProvider eumValueProvider = new EumValueProvider();
    private final TransactionTimer timerService = new TransactionTimer();
    private final ThresholdEvaluator thresholdEvaluator = new ThresholdEvaluator();
    private final TransactionSamplingService samplingService = new TransactionSamplingService(this);
    private final Map<Object, CorrelationContext> trackedObjects = Collections.synchronizedMap(new WeakHashMap<Object, CorrelationContext>());
    private final ExitCallStats exitCallStats = new ExitCallStats();
    private final ExitCallStatistics globalExitCallStats = new ExitCallStatistics();
    private final ExitCallStats foreignAppStats = new ExitCallStats();
    private final RequestMetrics requestMetrics = new RequestMetrics(false);
    private final RequestMetrics snapshotMetrics = new RequestMetrics(true);
    private final LogPolicyProvider logPolicyProvider = new LogPolicyProvider();
    private final CallNameRegistry callNameRegistry = new CallNameRegistry(this);
    private final SnapshotLimiter snapshotLimiter = new SnapshotLimiter();
    private final SnapshotCollector snapshotCollector = new SnapshotCollector();
    private final PropertyFlags propertyFlags = new PropertyFlags();
    private final SnapshotManagerAccess snapshotManagerAccess = new SnapshotManagerAccess();
    private final AtomicLong invokedOperations = new AtomicLong();
    private volatile ServiceEndpointPolicy serviceEndpointPolicy;
    private final ExitCallConfigHandler exitCallManager = new ExitCallConfigHandler(this.exitCallRegistry);
    private final DataCollectorManager dataCollectorManager = new DataCollectorManager();
    private final PatternInstrumentor patternInstrumentor = new PatternInstrumentor();
    private final EntityIdReporter entityIdReporter = new EntityIdReporter();
    private final DebugEventNotifier debugEventNotifier = new DebugEventNotifier();
    private final ValueRecorder valueRecorder = new ValueRecorder();
    private final OverflowBTConfig overflowBTConfig = new OverflowBTConfig();
    private final AgentSettings agentSettings = new AgentSettings();
    private final AgentPolicy policy = new AgentPolicy();
    private volatile IReportHelper reportProvider;
    private final Map<TransactionContext2, PerformanceSampler> samplers = new ConcurrentHashMap<TransactionContext2, PerformanceSampler>();
    private final Map<Object, AsyncExitInfo> asyncExitInfos = Collections.synchronizedMap(new WeakHashMap<Object, AsyncExitInfo>());
    private final Map<ExitCallContext, ThreadExecutionTimer> executionTimers = new WeakHashMap<ExitCallContext, ThreadExecutionTimer>();
    private volatile TransactionMetricRegistry globalMetricRegistry;
    private volatile DeadlockDetector deadlockDetector;

    private volatile ServiceContext serviceContext;
    private volatile com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext kernelContext;
    private volatile AgentServices agentServices;
    private volatile SnapshotContext snapshotContext;
    private volatile IConfigManager configManager;
    private volatile InstrumentationContext instrumentationContext;
    private volatile Scheduler scheduler;
    private volatile TransactionManager transactionService;
    private volatile ErrorCaptureService errorCaptureService;
    private volatile ExitCallMetricCache metricCache;
    private volatile MetricsRecorder2 metricsRecorder;
    private volatile MetricsStore metricsStore;
    private volatile AsyncTimingReporter asyncTimingReporter;
    private volatile DiagnosticSampler diagnosticSampler;
    private volatile ConfigData config;
    private volatile Map<?, ?> properties = Collections.emptyMap();
    private volatile ExitPointConfigurator[] exitPointDemarcators = new ExitPointConfigurator[0];
    private volatile CacheMap<String, ExitPointConfigurator> namedDemarcators;
    private volatile AsyncTransactionConfigs asyncTransactionConfigs;
    private volatile Set<?> businessTransactions = Collections.emptySet();
    private volatile boolean enabled = true;
    private volatile boolean developmentMode;
    private volatile boolean memoryPressure;
    private volatile boolean xmlConfigOverridden;
    private volatile boolean configStatusOk = true;
    private volatile Set<Long> configObjectIds = new HashSet<Long>();
    private volatile Set<Long> pbaConfigObjectIds = new HashSet<Long>();

    public TransactionMonitor() {
        instance = this;
    }

    public static TransactionMonitor getInstance() {
        return instance;
    }

    public void init(ServiceContext serviceContext, com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext kernelContext,
                     AgentServices agentServices, SnapshotContext snapshotContext, IConfigManager configManager,
                     InstrumentationContext instrumentationContext, Scheduler scheduler) {
        this.serviceContext = serviceContext;
        this.kernelContext = kernelContext;
        this.agentServices = agentServices;
        this.snapshotContext = snapshotContext;
        this.configManager = configManager;
        this.instrumentationContext = instrumentationContext;
        this.scheduler = scheduler;
        this.transactionService = new TransactionManager(configManager, scheduler, new HashMap<String, String>());
        this.errorCaptureService = new ErrorCaptureService(instrumentationContext, configManager, agentServices, this);
        this.errorCaptureService.start();
        this.diagnosticSampler = new DiagnosticSampler(configManager, scheduler, agentServices, getConfigChannel());
        if (AppAgentKernel.getInstance() != null) {
            AppAgentKernel.registerListener(this::refresh);
        }
        this.serviceEndpointPolicy = new ServiceEndpointTracker(
                new ServiceEndpointDiagnostics(scheduler, new ErrorReportClient(getConfigChannel()), agentServices));
        if (kernelContext != null) {
            this.metricsRecorder = new MetricsRecorder2(kernelContext);
            this.metricsStore = new MetricsStore(kernelContext.getAggregatorProvider());
            this.asyncTimingReporter = new AsyncTimingReporter(this.metricsRecorder, this.metricReporter, this);
            if (configManager != null && configManager.getIConfigChannel() != null && scheduler != null) {
                this.metricCache = new ExitCallMetricCache(kernelContext, agentServices, configManager, this, scheduler);
            }
        }
        IConfigurationChannel channel = getConfigChannel();
        if (channel != null && scheduler != null) {
            this.btRegistry.setTransactionRegistry(new TransactionRegistry(channel,
                    new TransactionReporter(null, channel, snapshotContext), scheduler, this.exitCallRegistry, this));
        }
    }

    public void configure(ConfigData config) {
        this.config = config;
        Map<?, ?> props = config != null ? config.getProperties() : null;
        this.properties = props != null ? props : Collections.emptyMap();
        this.xmlConfigOverridden = config != null;
        this.policy.setUseMetaDataUrl(booleanSetting("use-jdbc-metadata-url", false));
        int limit = getMaxBusinessTransactions();
        if (limit != this.businessTransactionLimit.getAndSet(limit)) {
            this.btLimit.set(limit);
            notifyObservers(this.btLimit);
        }
        notifyCacheListeners();
    }

    private void notifyCacheListeners() {
        Integer size = Integer.valueOf(getCacheSize());
        for (CacheListener listener : this.cacheListeners) {
            listener.update(notifier, size);
        }
    }

    private String property(String name) {
        Object value = this.properties.get(name);
        return value != null ? value.toString().trim() : null;
    }

    private int intSetting(String name, int defaultValue) {
        String value = property(name);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            LOG.warn("Invalid value for " + name + ": " + value);
            return defaultValue;
        }
    }

    private long longSetting(String name, long defaultValue) {
        String value = property(name);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            LOG.warn("Invalid value for " + name + ": " + value);
            return defaultValue;
        }
    }

    private boolean booleanSetting(String name, boolean defaultValue) {
        String value = property(name);
        return value == null || value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
    }

    public String[] getStringArrayProperty(String name) {
        String value = property(name);
        if (value == null || value.isEmpty()) {
            return new String[0];
        }
        String[] parts = value.split(",");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }

    public boolean isEnabled(String name) {
        return booleanSetting(name, false);
    }

    public void enable() {
        this.enabled = true;
        LOG.info("Transaction monitoring enabled");
    }

    public void disable() {
        this.enabled = false;
        inflight.clear();
        candidates.clear();
        this.continuingStates.clear();
        this.samplers.clear();
        LOG.info("Transaction monitoring disabled");
    }

    public boolean isStopped() {
        return !this.enabled;
    }

    public boolean isDisabled() {
        return !this.enabled;
    }

    public boolean isMonitoringEnabled() {
        return this.enabled;
    }

    public boolean isPaused() {
        return this.memoryPressure;
    }

    public boolean isSuspended() {
        return !this.enabled || this.memoryPressure;
    }

    public void setDevelopmentMode(boolean developmentMode) {
        this.developmentMode = developmentMode;
    }

    public boolean isDevModeEnabled() {
        return this.developmentMode;
    }

    public boolean isDevMode() {
        return this.developmentMode;
    }

    public boolean isXmlConfigOverridden() {
        return this.xmlConfigOverridden;
    }

    public void setExitPointDemarcators(ExitPointConfigurator[] exitPointDemarcators) {
        this.exitPointDemarcators = exitPointDemarcators;
    }

    public void setNamedDemarcators(CacheMap<String, ExitPointConfigurator> namedDemarcators) {
        this.namedDemarcators = namedDemarcators;
    }

    public void reinstrument() {
        CacheMap<String, ExitPointConfigurator> demarcators = this.namedDemarcators;
        if (demarcators == null || this.instrumentationContext == null) {
            return;
        }
        for (ExitPointConfigurator demarcator : demarcators.values()) {
            demarcator.instrument(this.instrumentationContext, this.snapshotContext);
        }
    }

    public void refresh() {
        reinstrument();
    }

    public void resetEntryPointConfigs() {
        this.skippedDiscoveries.clear();
        this.trackedNames.clear();
        this.continuingStates.clear();
        this.entryPoints.clear();
    }

    public void updateAsyncTransactionConfigs(AsyncTransactionConfigs configs) {
        this.asyncTransactionConfigs = configs;
    }

    public AsyncTransactionConfigs getAsyncConfigs() {
        return this.asyncTransactionConfigs;
    }

    public void updateBusinessTransactions(Set<?> businessTransactions) {
        this.businessTransactions = businessTransactions != null ? businessTransactions : Collections.emptySet();
        for (Object bt : this.businessTransactions) {
            if (bt instanceof BusinessTransaction2) {
                BusinessTransaction2 transaction = (BusinessTransaction2) bt;
                this.transactions.put(transaction.getInternalId(), transaction);
            }
        }
    }

    public ServiceContext getKernelSpi() {
        return this.serviceContext;
    }

    public AgentKernel getKernel() {
        return this.serviceContext != null ? this.serviceContext.getAgentKernel() : null;
    }

    public com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext getAgentContext() {
        return this.kernelContext;
    }

    public AgentServices getServices() {
        return this.agentServices;
    }

    public AgentServices getAgentNameOverride() {
        return this.agentServices;
    }

    public EventPublisher getEventPublisher() {
        return this.serviceContext != null ? (EventPublisher) this.serviceContext.getService(EventPublisher.class) : null;
    }

    public SnapshotContext getSnapshotService() {
        return this.snapshotContext;
    }

    public SnapshotContext getController() {
        return this.snapshotContext;
    }

    public IConfigManager getConfigManager() {
        return this.configManager;
    }

    public IConfigurationChannel getConfigChannel() {
        return this.configManager != null ? this.configManager.getIConfigChannel() : null;
    }

    public IConfigurationChannel getRegistrationStatus() {
        return getConfigChannel();
    }

    public IConfigurationChannel getConfigurationChannel() {
        return getConfigChannel();
    }

    public IConfigurationChannel getAgentState() {
        return getConfigChannel();
    }

    public AgentConfiguration getAgentIdentity() {
        return (AgentConfiguration) getConfigChannel();
    }

    public AgentConfiguration getNodeConfig() {
        return (AgentConfiguration) getConfigChannel();
    }

    public AgentConfiguration getServerInfo() {
        return (AgentConfiguration) getConfigChannel();
    }

    public AgentConfiguration getServiceContext() {
        return (AgentConfiguration) getConfigChannel();
    }

    public ConfigData getConfig() {
        return this.config;
    }

    public MonitorConfiguration getConfiguration() {
        return this.monitorConfiguration;
    }

    public AgentConfiguration getAgentConfig() {
        return (AgentConfiguration) getConfigChannel();
    }

    public EumRequestState getEumRequestState() {
        ThreadState state = this.threadStates.get();
        if (state.eumRequestState == null) {
            state.eumRequestState = new EumRequestState();
        }
        return state.eumRequestState;
    }

    public EumRequestState getRequestContext() {
        return getEumRequestState();
    }

    public EumValueProvider getEumValueProvider() {
        return this.eumValueProvider;
    }

    public TransactionTimer getTimerService() {
        return this.timerService;
    }

    public CorrelationHolder getCorrelationHolder() {
        return this.threadStates.get().correlationHolder;
    }

    public TransactionManager getTransactionService() {
        return this.transactionService;
    }

    public TransactionManager getErrorHandler() {
        return this.transactionService;
    }

    public TransactionManager getErrorProcessor() {
        return this.transactionService;
    }

    public ErrorCaptureService getErrorCaptureService() {
        return this.errorCaptureService;
    }

    public DiagnosticSampler getDiagnosticSampler() {
        return this.diagnosticSampler;
    }

    public StallDetector getThresholdService() {
        TransactionMonitorService7 stallService = this.serviceContext != null
                ? (TransactionMonitorService7) this.serviceContext.getService(TransactionMonitorService7.class) : null;
        return stallService != null ? stallService.getCollector() : null;
    }

    public ExitCallMetricCache getMetricCache() {
        return this.metricCache;
    }

    public MetricReporter getMetricReporter() {
        return this.metricReporter;
    }

    public ExitCallRegistry getExitCallRegistry() {
        return this.exitCallRegistry;
    }

    public ExitCallRecorder getExitCallRecorder() {
        return this.exitCallRecorder;
    }

    public BTContextRegistry getBTRegistry() {
        return this.btRegistry;
    }

    public BTContextRegistry getBusinessTransactionRegistry() {
        return this.btRegistry;
    }

    public BTContextRegistry getBTContextRegistry() {
        return this.btRegistry;
    }

    public BTContextRegistry getContextRegistry() {
        return this.btRegistry;
    }

    public BTProvider getBTProvider() {
        return this.btProvider;
    }

    public DiscoveryTracker getDiscoveryTracker() {
        return this.discoveryTracker;
    }

    public ExitPointConfig getExitPointConfig() {
        return this.exitPointConfig;
    }

    public ExitPointFilter getExitPointFilter() {
        return this.exitPointFilter;
    }

    public ExitCallAggregator getExitCallAggregator() {
        return this.exitCallAggregator;
    }

    public ProtectedCallRecorder getProtectedCallRecorder() {
        return this.protectedCallRecorder;
    }

    public SnapshotTracker getSnapshotTracker() {
        return this.snapshotTracker;
    }

    public SnapshotStatistics getSnapshotStatistics() {
        return this.snapshotStatistics;
    }

    public ErrorCollector getErrorCollector() {
        return this.errorCollector;
    }

    public ErrorCollector getErrorRecorder() {
        return this.errorCollector;
    }

    public ErrorCollector getErrorRegistry() {
        return this.errorCollector;
    }

    public ErrorCollector getErrorTracker() {
        return this.errorCollector;
    }

    public static Scheduler getScheduler() {
        TransactionMonitor monitor = instance;
        return monitor != null ? monitor.scheduler : null;
    }

    public CallGraphTracker getCallGraphTracker() {
        return this.callGraphTracker;
    }

    public InterceptorState getInterceptorState() {
        return this.interceptorState;
    }

    public AsyncManager getAsyncManager() {
        return this.asyncManager;
    }

    public AsyncManager getAsyncTracker() {
        return this.asyncManager;
    }

    public AsyncManager getAsyncTransactionTracker() {
        return this.asyncManager;
    }

    public InstrumentationManager getInstrumentationManager() {
        return this.instrumentationManager;
    }

    public ContextStore getContextStore() {
        return this.contextStore;
    }

    public OverflowBackendResolver getOverflowBackendResolver() {
        return this.overflowBackendResolver;
    }

    public XbtRegistry getXbtRegistry() {
        return this.xbtRegistry;
    }

    public DebugConfig getDebugConfig() {
        return this.debugConfig;
    }

    public CorrelationHeaderGenerator getCorrelationHeaderGenerator() {
        return this.correlationHeaderGenerator;
    }

    public EntryPointRegistry getEntryPointRegistry() {
        return this.entryPointRegistry;
    }

    public StateManager getStateManager() {
        return this.stateManager;
    }

    public SuppressionState getSuppressionState() {
        return this.suppressionState;
    }

    public BciEngine getBciEngine() {
        return this.bciEngine;
    }

    public Object getCrossAppFilter() {
        return getStringArrayProperty("cross-app-filter");
    }

    public Settings getSettings() {
        return this.settings;
    }

    public InflightTransactions getInflightTransactions() {
        return this.inflightTransactions;
    }

    public static String getComponentId() {
        return TransactionMonitorService.getComponentIdString();
    }

    public String getApplicationId() {
        IConfigurationChannel channel = getConfigChannel();
        return channel != null ? channel.getApplicationID() : null;
    }

    public String getBackendLimit() {
        return String.valueOf(getMaxBackendCount());
    }

    public int getMaxExitCalls() {
        return intSetting("max-exit-calls", DEFAULT_MAX_EXIT_CALLS);
    }

    public int getMaxChainLength() {
        return intSetting("max-chain-length", DEFAULT_MAX_CHAIN_LENGTH);
    }

    public boolean isDiscoveryLimitDisabled() {
        return this.serviceHost.getLimit() <= 0;
    }

    public boolean isBTLimitReached() {
        return this.transactions.size() >= this.businessTransactionLimit.get();
    }

    public boolean isBackgroundCaptureEnabled() {
        return this.enabled && !this.memoryPressure && booleanSetting("background-capture-enabled", true);
    }

    public boolean isCallCompletionTrackingEnabled() {
        return this.enabled && (this.developmentMode || booleanSetting("call-completion-tracking-enabled", false));
    }

    public boolean isStallNotificationEnabled() {
        return this.enabled && this.settings.getStallThreshold() > 0;
    }

    public boolean isCorrelationEnabled() {
        return booleanSetting("correlation-enabled", true);
    }

    public boolean isLoopBreakMode() {
        return TransactionMonitorService.loopBreakMode != 0;
    }

    public boolean isNumMaxCorrelationHeaderSizeWarningsHit() {
        return this.headerSizeWarningLogged.get();
    }

    public boolean isHeaderSizeWarningLogged() {
        return this.headerSizeWarningLogged.get();
    }

    public void markHeaderSizeWarningLogged() {
        this.headerSizeWarningLogged.set(true);
    }

    public int getCurrentServiceEndPoints() {
        return this.entryPoints.size();
    }

    public int getCacheSize() {
        return intSetting("cache-size", 1000);
    }

    public int getMaxBackendCount() {
        return intSetting("max-backends", 300);
    }

    public int getMaxBusinessTransactions() {
        return intSetting("max-business-transactions", 200);
    }

    public int getMaxHeaderSize() {
        return intSetting("max-correlation-header-size", 4096);
    }

    public boolean isInterceptionEnabled() {
        return booleanSetting("interception-enabled", true);
    }

    public boolean isOrphanExitCallSnapshotEnabled() {
        return booleanSetting("orphan-exit-call-snapshot-enabled", false);
    }

    public boolean isExitCallCountingEnabled() {
        return booleanSetting("exit-call-counting-enabled", true);
    }

    public boolean isBackendResolutionEnabled() {
        return booleanSetting("backend-resolution-enabled", true);
    }

    public boolean isAsyncCorrelationEnabled() {
        return booleanSetting("async-correlation-enabled", true);
    }

    public boolean isCpuTimingEnabled() {
        return booleanSetting("cpu-timing-enabled", true);
    }

    public boolean isSamplingRequested() {
        return booleanSetting("sampling-requested", false);
    }

    public boolean isPojoEntryEnabled() {
        return booleanSetting("pojo-entry-enabled", true);
    }

    public boolean isSpringIntegrationEnabled() {
        return booleanSetting("spring-integration-enabled", true);
    }

    public boolean isStatusDetectionEnabled() {
        return booleanSetting("status-detection-enabled", true);
    }

    public boolean isLogErrorEnabled() {
        return booleanSetting("log-error-enabled", true);
    }

    public boolean isSessionIdCheckSkipped() {
        return booleanSetting("skip-session-id-check", false);
    }

    public boolean isMethodSplitEnabled() {
        return booleanSetting("method-split-enabled", true);
    }

    public boolean isPayloadSplitEnabled() {
        return booleanSetting("payload-split-enabled", true);
    }

    public boolean useServletParameterApi() {
        return booleanSetting("use-servlet-parameter-api", false);
    }

    public boolean isBTLockdownInEffect() {
        return booleanSetting("bt-lockdown", false);
    }

    public boolean isEnableOnReceiveCorrelation() {
        return booleanSetting("enable-on-receive-correlation", false);
    }

    public boolean isEnableCompletionListenerCorrelation() {
        return booleanSetting("enable-completion-listener-correlation", false);
    }

    public boolean isCollectUserDataSync() {
        return booleanSetting("collect-user-data-sync", false);
    }

    public boolean isEnableDefaultHTTPErrorCode() {
        return booleanSetting("enable-default-http-error-code", true);
    }

    public boolean isCaptureErrorURLs() {
        return booleanSetting("capture-error-urls", true);
    }

    public boolean isBTCPUMonitoringEnabled() {
        return booleanSetting("bt-cpu-monitoring-enabled", true);
    }

    public int getMinLoadForDiagnosticSessionEvaluation() {
        return intSetting("min-load-for-diagnostic-session-evaluation", 10);
    }

    public int getMinSlowRequestCaptureTime() {
        return intSetting("min-slow-request-capture-time", 10);
    }

    public boolean isFallBackToWebServiceUri() {
        return booleanSetting("fallback-to-web-service-uri", false);
    }

    public boolean isUseOldServletSplitOnGetParameterRule() {
        return booleanSetting("use-old-servlet-split-on-get-parameter-rule", false);
    }

    public int getMaxDataGatherer() {
        return intSetting("max-data-gatherers", 20);
    }

    public int getMaxDataLengthPerGatherer() {
        return intSetting("max-data-length-per-gatherer", 1024);
    }

    public int getMaxDataPointsPerGatherer() {
        return intSetting("max-data-points-per-gatherer", 50);
    }

    public int getMaxPreparedStatementGlobalCacheSize() {
        return intSetting("max-prepared-statement-global-cache-size", 1000);
    }

    public int getMinARTToCaptureBTCPU() {
        return intSetting("min-art-to-capture-bt-cpu", 10);
    }

    public int getHttpBackendResolutionLastNSegments() {
        return intSetting("http-backend-resolution-last-n-segments", 0);
    }

    public int getMaxDiscoveredBackends() {
        return intSetting("max-discovered-backends", 300);
    }

    public boolean isEnableEueCorrelationForPartialSnapshot() {
        return booleanSetting("enable-eue-correlation-for-partial-snapshot", false);
    }

    public int getMaxLogMessagesPerSnapshot() {
        return intSetting("max-log-messages-per-snapshot", 100);
    }

    public boolean isCorrelationSplitDisabled() {
        return booleanSetting("disable-correlation-split", false);
    }

    public boolean isAxis2TransportCorrelationEnabled() {
        return booleanSetting("axis2-transport-correlation-enabled", false);
    }

    public boolean isIgnoreExitCallOnReEntry() {
        return booleanSetting("ignore-exit-call-on-reentry", true);
    }

    public boolean isPoolableHashMapEnabled() {
        return booleanSetting("poolable-hash-map-enabled", false);
    }

    public boolean isSaveAllExitCalls() {
        return booleanSetting("save-all-exit-calls", false);
    }

    public int getMaxDeferredExitCallCount() {
        return intSetting("max-deferred-exit-calls", 100);
    }

    public boolean isEnableSoapHeaderCorrelation() {
        return booleanSetting("enable-soap-header-correlation", true);
    }

    public boolean isEnableXmlIdentification() {
        return booleanSetting("enable-xml-identification", false);
    }

    public boolean isEnableJsonIdentification() {
        return booleanSetting("enable-json-identification", false);
    }

    public boolean isGroupUnmonitoredBackends() {
        return booleanSetting("group-unmonitored-backends", false);
    }

    public long getDeleteOrphanedCRCsAfter() {
        return longSetting("delete-orphaned-crcs-after", 86400000L);
    }

    public boolean isLocalOnlySQLCache() {
        return booleanSetting("local-only-sql-cache", false);
    }

    public boolean isSpringIntegrationEntryPointDetectionEnabled() {
        return booleanSetting("spring-integration-entry-point-detection", false);
    }

    public int getMaxMetricNameLength() {
        return intSetting("max-metric-name-length", 512);
    }

    public int getMaxCorrelationHeaderSize() {
        return intSetting("max-correlation-header-size", 4096);
    }

    public boolean isPercentileMetricsEnabled() {
        return booleanSetting("percentile-metrics-enabled", false);
    }

    public int getTransactionLimit() {
        return intSetting("max-business-transactions", 200);
    }

    public boolean isSamplingForced() {
        return booleanSetting("force-sampling", false);
    }

    public int getDefaultPurgeTimeout() {
        return intSetting("default-purge-timeout", 60);
    }

    public boolean getMaxErrorsPerInterval() {
        return isEnableDefaultHTTPErrorCode();
    }

    public boolean processSoapAction(String soapAction) {
        return soapAction != null && !soapAction.isEmpty() && applyTransactionName(soapAction);
    }

    public void registerCorrelationId(String correlationId) {
        if (correlationId != null) {
            this.correlationIds.add(correlationId);
        }
    }

    public void registerRequest(RegistrationRequest request) {
        if (request != null) {
            this.registrationRequests.add(request);
        }
    }

    public void process(TransactionContext2 transaction) {
        onTransactionComplete(transaction);
        this.callGraphRoots.remove(transaction);
    }

    public InstrumentationContext getInstrumentationContext() {
        return this.instrumentationContext;
    }

    public TransactionContext createTransaction(BusinessTransaction2 transaction) {
        if (!this.enabled || transaction == null) {
            return null;
        }
        beginTransaction(transaction);
        TransactionContext context = new TransactionContext(transaction.getEntryPointType(), null);
        context.setSnapshotRequired(transaction.isSnapshotEnabled());
        this.threadStates.get().setThreadContext(context);
        return context;
    }

    public void applyAgentSettings(Map<String, String> settings) {
        if (settings == null || settings.isEmpty()) {
            return;
        }
        Map<Object, Object> merged = new HashMap<Object, Object>(this.properties);
        merged.putAll(settings);
        this.properties = merged;
        this.agentSettings.current = Collections.unmodifiableMap(new HashMap<String, String>(settings));
        notifyCacheListeners();
    }

    public boolean isEnabledInConfig() {
        return booleanSetting("enabled", true);
    }

    public boolean cacheEnabled() {
        return isCacheEnabled();
    }

    public boolean isCacheEnabled() {
        return booleanSetting("cache-enabled", true);
    }

    public boolean isBoundedCacheEnabled() {
        return booleanSetting("bounded-cache-enabled", true);
    }

    public int getMaxCacheSize() {
        return intSetting("max-cache-size", getCacheSize());
    }

    public boolean getMaxSnapshotsPerInterval() {
        return booleanSetting("check-all-message-classes", false);
    }

    public boolean isCorrelationOnly() {
        return booleanSetting("correlation-only", false);
    }

    public boolean isFastPollEnabled() {
        return this.developmentMode || booleanSetting("fast-poll-enabled", false);
    }

    public ThreadSafeList isTrackCorrelation() {
        return TransactionMonitorService.isTrackCorrelation() ? getTrackedCorrelation() : null;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isExcluded(String name) {
        return isExcludedName(name, null);
    }

    public void setConfigStatusOk(boolean configStatusOk) {
        this.configStatusOk = configStatusOk;
    }

    public void updateConfigObjects(Set<Long> configObjects) {
        this.configObjectIds = configObjects != null ? new HashSet<Long>(configObjects) : new HashSet<Long>();
    }

    public void updatePbaConfigObjects(Set<Long> configObjects) {
        this.pbaConfigObjectIds = configObjects != null ? new HashSet<Long>(configObjects) : new HashSet<Long>();
    }

    public TransactionMonitor getAgentProperties() {
        return this;
    }

    public TransactionContext2 getActiveTransaction() {
        return getCurrentTransaction();
    }

    public ExitCallContext getCurrentExitCall() {
        return getCurrentExitCallContext();
    }

    public ExitCallContext getExitCallContext() {
        return getCurrentExitCallContext();
    }

    public ExitCallContext createExitCallContext() {
        ExitCallContext exitCall = new ExitCallContext();
        TransactionContext2 transaction = getCurrentTransaction();
        if (transaction != null) {
            transaction.setExitCallContext(exitCall);
        }
        return exitCall;
    }

    public void completeEntry() {
        TransactionContext2 transaction = getCurrentTransaction();
        if (transaction != null) {
            completeTransaction(transaction);
        }
    }

    public void endTransaction() {
        onTransactionEnd(true);
    }

    public boolean processCorrelation(String correlation) {
        return correlate(correlation, true);
    }

    public void setCorrelation(String correlation) {
        this.threadStates.get().correlation = correlation;
    }

    public void setIncomingClientId(String clientId) {
        this.threadStates.get().incomingClientId = clientId;
    }

    public void setResponseCorrelationId(String correlationId) {
        this.threadStates.get().responseCorrelationId = correlationId;
    }

    public void registerReceivedUri(String uri) {
        if (uri != null) {
            this.receivedUris.add(uri);
        }
    }

    public void removeBackend(long backendId) {
        this.knownComponents.remove(String.valueOf(backendId));
    }

    public BTContextRegistry getBtContextRegistry() {
        return this.btRegistry;
    }

    public NameResolver getNameResolver() {
        return this.nameResolver;
    }

    public SnapshotContext getSnapshotContext() {
        return this.snapshotContext;
    }

    public MetricsRecorder2 getMetricsRecorder() {
        return this.metricsRecorder;
    }

    public MetricsStore getMetricsStore() {
        return this.metricsStore;
    }

    /** application-wide error counts of the current window */
    private final com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.AppExecutionMetricCollection appExecutionMetricCollection =
            new com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.AppExecutionMetricCollection();
    /** application-wide metrics recorder */
    private final com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.GlobalMetricRecorder globalMetricRecorder =
            new com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.GlobalMetricRecorder();

    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.AppExecutionMetricCollection getAppExecutionMetricCollection() {
        return this.appExecutionMetricCollection;
    }

    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.GlobalMetricRecorder getGlobalMetricRecorder() {
        return this.globalMetricRecorder;
    }

    /** background reporter of metric deltas, when metric reporting runs in the background */
    private volatile BackgroundTransactionDataReporter backgroundDataReporter;

    /**
     * @return the background reporter of metric deltas, or null when deltas are
     *         reported directly
     */
    public BackgroundTransactionDataReporter getReporting() {
        return this.backgroundDataReporter;
    }

    public ThresholdEvaluator getThresholdEvaluator() {
        return this.thresholdEvaluator;
    }

    public TransactionSamplingService getSamplingService() {
        return this.samplingService;
    }

    public BackgroundTransactionDataReporter getBackgroundDataReporter() {
        return this.backgroundDataReporter;
    }

    public void setBackgroundDataReporter(BackgroundTransactionDataReporter reporter) {
        this.backgroundDataReporter = reporter;
    }

    public AsyncTimingReporter getAsyncTimingReporter() {
        return this.asyncTimingReporter;
    }

    public TransactionManager getErrorReporter() {
        return this.transactionService;
    }

    public void transactionStalled(com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallContext transaction,
                                   RootNodeDescriptor root) {
        this.stalledTransactions.incrementAndGet();
        if (transaction instanceof TransactionContext2 && root != null) {
            this.callGraphRoots.put((TransactionContext2) transaction, root);
        }
        LOG.info("Transaction stalled: " + transaction);
    }

    public void transactionAbandoned(com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallContext transaction,
                                     ThreadExecutionTimer timer) {
        this.abandonedTransactions.incrementAndGet();
        if (transaction instanceof TransactionContext2) {
            onTransactionComplete((TransactionContext2) transaction);
            stopSampler((TransactionContext2) transaction);
        }
        LOG.info("Transaction abandoned: " + transaction + (timer != null ? " started " + timer.getStartTime() : ""));
    }

    public ThreadState getThreadState() {
        return this.threadStates.get();
    }

    public InterceptionContext getInterceptionContext() {
        ThreadState state = this.threadStates.get();
        if (state.interceptionContext == null) {
            state.interceptionContext = new InterceptionContext(Thread.currentThread());
        }
        return state.interceptionContext;
    }

    public void bindToThread(TransactionContext2 transaction) {
        this.threadStates.get().setTransaction(transaction);
    }

    public void attachToCurrentThread(TransactionContext2 transaction) {
        bindToThread(transaction);
    }

    public void setCurrentTransaction(TransactionContext2 transaction) {
        bindToThread(transaction);
    }

    public void setCurrentContext(TransactionContext2 transaction) {
        bindToThread(transaction);
    }

    public void unbindFromThread() {
        ThreadState state = this.threadStates.get();
        state.setTransaction(null);
        state.setThreadContext(null);
        state.pendingName = null;
        state.correlation = null;
        state.correlationHolder = null;
        state.notTracked = false;
        state.tracker = null;
    }

    public void clearCurrentTransaction() {
        this.threadStates.get().setTransaction(null);
    }

    public void clearCurrentContext() {
        clearCurrentTransaction();
    }

    public TransactionContext2 getCurrentTransaction() {
        return this.threadStates.get().getTransaction();
    }

    public TransactionContext2 getCurrentTransactionContext() {
        return getCurrentTransaction();
    }

    public TransactionContext2 getTransactionContext() {
        return getCurrentTransaction();
    }

    public TransactionContext2 getCurrentContext() {
        return getCurrentTransaction();
    }

    public TransactionContext2 getActiveSession() {
        return getCurrentTransaction();
    }

    public TransactionContext2 getTransactionData() {
        return getCurrentTransaction();
    }

    public TransactionContext getThreadContext() {
        ThreadContext context = this.threadStates.get().getThreadContext();
        return context instanceof TransactionContext ? (TransactionContext) context : null;
    }

    public ThreadContext getCurrentThreadContext() {
        return this.threadStates.get().getThreadContext();
    }

    public TransactionState getTransactionState() {
        ThreadState state = this.threadStates.get();
        TransactionState transactionState = new TransactionState();
        transactionState.setTransaction(state.getTransaction());
        transactionState.setDefinition(state.getThreadContext());
        return transactionState;
    }

    public ThreadContext createThreadContext(Object request, Object response, TransactionEntryPointType entryPointType,
                                             BusinessTransactionType transactionType) {
        if (!this.enabled) {
            return null;
        }
        TransactionContext context = new TransactionContext(entryPointType, transactionType);
        context.setPayload(request);
        context.setAttachment(response);
        this.threadStates.get().setThreadContext(context);
        return context;
    }

    public ExitCallContext getCurrentExitCallContext() {
        TransactionContext2 transaction = getCurrentTransaction();
        if (transaction != null) {
            return transaction.getCurrentExitCall();
        }
        TransactionContext threadContext = getThreadContext();
        return threadContext != null ? threadContext.getExitCallContext() : null;
    }

    public ExitCallContext getActiveExitCall() {
        return getCurrentExitCallContext();
    }

    public ExitCallContext getCustomExitPointCall() {
        return getCurrentExitCallContext();
    }

    public void initTransaction(TransactionContext2 transaction) {
        registerContext(transaction);
    }

    public void registerTransactionContext(TransactionContext2 transaction) {
        registerContext(transaction);
    }

    public void addTransactionContext(TransactionContext2 transaction) {
        registerContext(transaction);
    }

    public void registerAsyncTransaction(TransactionContext2 transaction) {
        if (transaction != null) {
            this.asyncTransactions.add(transaction);
            registerContext(transaction);
        }
    }

    public void markStarted(TransactionContext2 transaction) {
        registerContext(transaction);
        this.startedTransactions.incrementAndGet();
        if (transaction != null && transaction.getBusinessTransaction() != null && isBTCPUMonitoringEnabled()) {
            PerformanceSampler sampler = new PerformanceSampler(this, transaction.getBusinessTransaction(), transaction,
                    transaction.getComponentEntries());
            this.samplers.put(transaction, sampler);
            sampler.start();
        }
    }

    public void startTransaction(BusinessTransaction2 transaction) {
        beginTransaction(transaction);
    }

    public void startTransaction(TransactionEntryPointType entryPointType, BusinessTransactionType transactionType) {
        if (this.enabled && this.threadStates.get().getThreadContext() == null) {
            this.threadStates.get().setThreadContext(new TransactionContext(entryPointType, transactionType));
        }
    }

    public void startTransaction(TransactionEntryPointType entryPointType, BusinessTransactionType transactionType,
                                 IMatchPointRule rule, String name) {
        startTransaction(entryPointType, transactionType);
        if (name != null) {
            setPendingName(name);
        }
    }

    public void startTransaction(TransactionContext transaction, ThreadContext definition, boolean traceRequested,
                                 boolean async) {
        if (transaction == null || !this.enabled) {
            return;
        }
        this.threadStates.get().setThreadContext(transaction);
        this.startedTransactions.incrementAndGet();
        if (traceRequested && LOG.isDebugEnabled()) {
            LOG.debug("Started traced transaction " + transaction + (async ? " (async)" : "") + " from " + definition);
        }
    }

    public void beginTransaction(BusinessTransaction2 transaction) {
        if (transaction != null) {
            this.transactions.put(transaction.getInternalId(), transaction);
        }
    }

    public TransactionContext2 createTransactionContext(List<String> businessNames, List<String> businessTypes,
            List<String> businessComponents, List<String> matchFields, List<String> matchCriteria,
            List<String> componentNames, BusinessTransactionType transactionType,
            TransactionEntryPointType entryPointType, List<ComponentEntry> exitPoints) {
        if (!this.enabled) {
            return null;
        }
        recordExitPoints(exitPoints);
        String name = businessNames != null && !businessNames.isEmpty() ? businessNames.get(0)
                : componentNames != null && !componentNames.isEmpty() ? componentNames.get(0) : null;
        BusinessTransaction2 transaction = this.btRegistry.createTransientBusinessTransaction(name, null,
                entryPointType, transactionType, null, TransactionMonitorService.getComponentId());
        TransactionContext2 context = new TransactionContext2(transaction, Thread.currentThread());
        context.setEntryPoint(true);
        if (exitPoints != null) {
            context.setRecords(new ArrayList<ComponentEntry>(exitPoints));
        }
        registerContext(context);
        return context;
    }

    public void completeTransaction(TransactionContext2 transaction) {
        onTransactionComplete(transaction);
        stopSampler(transaction);
        this.asyncTransactions.remove(transaction);
        this.callGraphRoots.remove(transaction);
        this.hotspotSnapshots.remove(transaction);
        if (getCurrentTransaction() == transaction) {
            unbindFromThread();
        }
    }

    public void onTransactionEnd(TransactionContext2 transaction) {
        if (transaction != null) {
            onTransactionComplete(transaction);
            this.callGraphRoots.remove(transaction);
            this.hotspotSnapshots.remove(transaction);
            this.asyncTransactions.remove(transaction);
            stopSampler(transaction);
        }
    }

    public void onTransactionEnd(boolean responsibleThread) {
        TransactionContext2 transaction = getCurrentTransaction();
        if (transaction != null && responsibleThread) {
            onTransactionEnd(transaction);
        }
        if (responsibleThread) {
            unbindFromThread();
        }
    }

    private void stopSampler(TransactionContext2 transaction) {
        PerformanceSampler sampler = transaction != null ? this.samplers.remove(transaction) : null;
        if (sampler != null) {
            sampler.stop();
            sampler.finish(Integer.MAX_VALUE);
        }
    }

    public static void registerContext(TransactionContext2 transaction) {
        if (transaction != null) {
            inflight.putIfAbsent(transaction, System.currentTimeMillis());
        }
    }

    public static void onTransactionComplete(TransactionContext2 transaction) {
        if (transaction != null) {
            inflight.remove(transaction);
            candidates.remove(transaction);
        }
    }

    public static void releaseCandidate(TransactionContext2 transaction) {
        if (transaction != null) {
            candidates.remove(transaction);
        }
    }

    public static void registerObserver(Observer observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void addObserver(Observer observer) {
        registerObserver(observer);
    }

    public void addConfigObserver(Observer observer) {
        registerObserver(observer);
    }

    private static void notifyObservers(Object arg) {
        for (Observer observer : observers) {
            observer.update(notifier, arg);
        }
    }

    public void registerListener(CacheListener listener) {
        if (listener != null) {
            this.cacheListeners.add(listener);
        }
    }

    public void registerCacheSweeper(Runnable sweeper) {
        if (sweeper != null) {
            this.cacheSweepers.add(sweeper);
        }
    }

    public boolean isMemoryPressureActive() {
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        boolean active = heap.getMax() > 0L && heap.getUsed() >= (long) (heap.getMax() * MEMORY_PRESSURE_RATIO);
        if (active != this.memoryPressure) {
            this.memoryPressure = active;
            if (active) {
                for (Runnable sweeper : this.cacheSweepers) {
                    sweeper.run();
                }
            }
            notifyObservers(Boolean.valueOf(active));
        }
        return active;
    }

    public void reportErrors(TransactionContext2 transaction, long businessTransactionId) {
        if (transaction != null) {
            this.errorReports.computeIfAbsent(businessTransactionId, id -> new AtomicInteger()).incrementAndGet();
        }
    }

    public void considerSnapshot(TransactionContext2 transaction, long businessTransactionId) {
        if (transaction != null && this.enabled) {
            candidates.add(transaction);
        }
    }

    public boolean shouldCollectSnapshotData(TransactionContext2 transaction) {
        return transaction != null && candidates.contains(transaction);
    }

    public void onCandidateFinished(TransactionContext2 transaction) {
        releaseCandidate(transaction);
    }

    public void recordHotspotSnapshot(TransactionContext2 transaction, HotspotTracker tracker) {
        if (transaction != null && tracker != null) {
            this.hotspotSnapshots.put(transaction, tracker);
        }
    }

    public void setCallGraphRoot(TransactionContext2 transaction, RootNodeDescriptor root) {
        if (transaction != null && root != null) {
            this.callGraphRoots.put(transaction, root);
        }
    }

    public void processEntry(TransactionContext2 transaction, ThreadExecutionTimer timer) {
        if (transaction != null && timer != null) {
            inflight.put(transaction, timer.getStartTime());
        }
    }

    public void recordCorrelation(Object correlation, TransactionState state) {
        if (correlation != null && state != null) {
            this.continuingStates.put(correlation, state);
        }
    }

    public TransactionState getContinuingState(Object correlation) {
        return correlation != null ? this.continuingStates.remove(correlation) : null;
    }

    public boolean correlate(String correlationId, boolean start) {
        ThreadState state = this.threadStates.get();
        if (correlationId == null || !isCorrelationEnabled()) {
            return false;
        }
        if (start) {
            boolean fresh = !correlationId.equals(state.correlation);
            state.correlation = correlationId;
            return fresh;
        }
        boolean matched = correlationId.equals(state.correlation);
        if (matched) {
            state.correlation = null;
        }
        return matched;
    }

    public boolean applyCorrelation(String correlationId) {
        return correlate(correlationId, true);
    }

    public void clearCorrelation() {
        this.threadStates.get().correlation = null;
    }

    public void recordCrossAppCall(CorrelationHolder correlation) {
        if (correlation != null) {
            this.crossAppCalls.incrementAndGet();
            this.threadStates.get().correlationHolder = correlation;
        }
    }

    public boolean isHandOffSuppressed() {
        return this.threadStates.get().handOffSuppressed;
    }

    public void clearHandOffSuppressed() {
        this.threadStates.get().handOffSuppressed = false;
    }

    public void setPendingName(String name) {
        this.threadStates.get().pendingName = name;
    }

    public boolean applyTransactionName(String name) {
        ThreadState state = this.threadStates.get();
        String applied = name != null ? name : state.pendingName;
        if (applied == null || state.getTransaction() == null || state.notTracked) {
            return false;
        }
        this.trackedNames.add(applied);
        state.pendingName = null;
        return true;
    }

    public void tagTransaction(String name, int customActivityRule, BaseTransactionInterceptor2 interceptor) {
        if (name != null) {
            this.tags.put(name, customActivityRule);
            this.trackedNames.add(name);
        }
    }

    public void markNotTracked() {
        this.threadStates.get().notTracked = true;
    }

    public void recordSkipped() {
        this.skippedTransactions.incrementAndGet();
    }

    public void recordSkippedTransaction() {
        recordSkipped();
    }

    public boolean isTracked(String name) {
        return name != null && this.trackedNames.contains(name);
    }

    public boolean isTracked(TransactionContext2 transaction) {
        return transaction != null && inflight.containsKey(transaction);
    }

    public boolean isTracked(long businessTransactionId) {
        return this.transactions.containsKey(businessTransactionId);
    }

    public boolean shouldCacheExitCall(TransactionContext2 transaction) {
        return !isSuspended() && isTracked(transaction);
    }

    public BusinessTransaction2 findBusinessTransaction(long businessTransactionId, List exitCalls) {
        return this.transactions.get(businessTransactionId);
    }

    public BusinessTransaction2 findBusinessTransaction(long businessTransactionId) {
        return this.transactions.get(businessTransactionId);
    }

    public BusinessTransaction2 getTransaction(long id) {
        return this.transactions.get(id);
    }

    public Set<Long> getTransactionIds() {
        return new HashSet<Long>(this.transactions.keySet());
    }

    public boolean isExcluded(String name, TransactionEntryPointType entryPointType) {
        return isExcludedName(name, entryPointType) || this.skippedDiscoveries.contains(entryPointType + "/" + name);
    }

    public boolean isExcludedName(String name, TransactionEntryPointType entryPointType) {
        if (name == null) {
            return false;
        }
        for (String excluded : getStringArrayProperty("excluded-transaction-names")) {
            if (excluded.equals(name)) {
                return true;
            }
        }
        return false;
    }

    public void markDiscoverySkipped(TransactionEntryPointType entryPointType, BusinessTransactionType transactionType) {
        this.skippedDiscoveries.add(entryPointType + "/" + transactionType);
    }

    public boolean isDuplicateRequest(List<ComponentEntry> exitPoints, String originTransactionGuids) {
        if (originTransactionGuids == null) {
            return false;
        }
        String key = originTransactionGuids + "|" + exitPoints;
        if (this.seenRequests.size() >= MAX_SEEN_REQUESTS) {
            this.seenRequests.clear();
        }
        return !this.seenRequests.add(key);
    }

    public void recordExitPoints(List<ComponentEntry> exitPoints) {
        if (exitPoints == null) {
            return;
        }
        for (ComponentEntry entry : exitPoints) {
            this.knownComponents.add(String.valueOf(entry));
        }
    }

    public void registerBackends(List<ComponentEntry> components) {
        recordExitPoints(components);
    }

    public boolean isBlockedComponent(long componentId) {
        return !this.knownComponents.contains(String.valueOf(componentId))
                && this.knownComponents.size() >= getMaxDiscoveredBackends();
    }

    public void registerEntryPoint(TransactionEntryPointType entryPointType, BusinessTransactionType transactionType,
                                   ServletMatchRule rule, String name) {
        if (name != null && rule != null) {
            this.entryPoints.put(entryPointType + "/" + transactionType + "/" + name, rule);
        }
    }

    public void onTransactionMatched() {
        this.matchedTransactions.incrementAndGet();
    }

    public void onTransactionRegistered() {
        this.registeredTransactions.incrementAndGet();
    }

    public static com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext getContext() {
        TransactionMonitor monitor = instance;
        if (monitor == null) {
            return null;
        }
        ThreadState state = monitor.threadStates.get();
        if (state.agentContext == null) {
            state.agentContext = new com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext();
        }
        return state.agentContext;
    }

    public static ExitCallFinder getExitCallStore() {
        return EXIT_CALL_FINDER;
    }

    public static final class ExitCallFinder {
        public ExitCall findExitCall(String uniqueCallId) {
            if (uniqueCallId == null) {
                return null;
            }
            for (TransactionContext2 transaction : inflight.keySet()) {
                ExitCallContext call = transaction.getCurrentExitCall();
                if (call != null && uniqueCallId.equals(call.getUniqueCallId())) {
                    return call;
                }
            }
            return null;
        }
    }

    public CorrelationContext startTracking(Object payload, boolean consume) {
        if (payload == null) {
            return null;
        }
        return consume ? this.trackedObjects.remove(payload) : this.trackedObjects.get(payload);
    }

    public void attachContext(Object payload, CorrelationContext context) {
        if (payload != null && context != null) {
            this.trackedObjects.put(payload, context);
        }
    }

    public CorrelationContext getTrackedContext(Object payload) {
        return payload != null ? this.trackedObjects.get(payload) : null;
    }

    public void notifyOperationInvoked() {
        this.invokedOperations.incrementAndGet();
    }

    public void evaluateSnapshotCandidate(TransactionContext2 transaction, RootNodeDescriptor root) {
        if (transaction == null || isSuspended()) {
            return;
        }
        setCallGraphRoot(transaction, root);
        if (transaction.isSnapshotCandidate() && this.snapshotLimiter.isAllowed(transaction)) {
            candidates.add(transaction);
        }
    }

    public void submitTransaction(TransactionContext2 transaction, RootNodeDescriptor root) {
        if (transaction != null) {
            registerContext(transaction);
            evaluateSnapshotCandidate(transaction, root);
        }
    }

    public void submitTransaction(CorrelatedTransactionContext transaction, RootNodeDescriptor root) {
        if (transaction instanceof TransactionContext2) {
            submitTransaction((TransactionContext2) transaction, root);
        }
    }

    public SnapshotSettings getSnapshotSettings(TransactionContext2 transaction) {
        boolean enabled = transaction != null && !isSuspended() && transaction.isSnapshotCandidate()
                && this.snapshotLimiter.isAllowed(transaction);
        return new SnapshotSettings(enabled, transaction != null ? transaction.getTransactionKey() : null);
    }

    public SnapshotLimiter getTransactionLimiter() {
        return this.snapshotLimiter;
    }

    public void reportProcessSnapshot(ProcessSnapshotData processSnapshot) {
        if (this.snapshotContext instanceof SnapshotService3) {
            ((SnapshotService3) this.snapshotContext).submitProcessSnapshot(processSnapshot);
        } else {
            LOG.debug("No snapshot service to send the process snapshot to");
        }
    }

    public void trackCorrelation(ThreadSafeList correlation) {
        this.threadStates.get().trackedCorrelation = correlation;
        if (correlation != null) {
            this.crossAppCalls.incrementAndGet();
        }
    }

    public ThreadSafeList getTrackedCorrelation() {
        return this.threadStates.get().trackedCorrelation;
    }

    public CrossAppSnapshotState getCrossAppSnapshotState() {
        ThreadState state = this.threadStates.get();
        if (state.crossAppSnapshotState == null) {
            state.crossAppSnapshotState = new CrossAppSnapshotState();
        }
        return state.crossAppSnapshotState;
    }

    public EntryState getEntryState() {
        ThreadState state = this.threadStates.get();
        if (state.entryState == null) {
            state.entryState = new EntryState();
        }
        return state.entryState;
    }

    public CorrelationScope getCorrelationScope() {
        return new CorrelationScope(this.threadStates.get());
    }

    public boolean isExitContextResetRequired() {
        return isSuspended();
    }

    public void prepareTransactionStart() {
        isMemoryPressureActive();
    }

    public void resetAgentState() {
        unbindFromThread();
        this.threadStates.remove();
    }

    public void updateMonitorMode() {
        isMemoryPressureActive();
    }

    public InterceptionContext loadXmlConfig() {
        return getInterceptionContext();
    }

    public IConfigurationChannel swapDemarcator() {
        return getConfigChannel();
    }

    public ExitCallContext getCurrentExitCallConfig() {
        return getCurrentExitCallContext();
    }

    public int getMaxKeys() {
        return getMaxDataGatherer();
    }

    public int getMaxValuesPerKey() {
        return getMaxDataPointsPerGatherer();
    }

    public int getMaxElements() {
        return intSetting("max-data-gatherer-elements", getMaxDataGatherer() * getMaxDataPointsPerGatherer());
    }

    public ExitCallStatistics getGlobalExitCallStats() {
        return this.globalExitCallStats;
    }

    public ExitCallStats getExitPointStats() {
        return this.exitCallStats;
    }

    public ExitCallStats getCallDetailsRecorder() {
        return this.exitCallStats;
    }

    public ExitCallStats getExitCallMetrics() {
        return this.exitCallStats;
    }

    public ExitCallStats getForeignAppMetrics() {
        return this.foreignAppStats;
    }

    public RequestMetrics getRequestMetrics() {
        return this.requestMetrics;
    }

    public RequestMetrics getSnapshotMetrics() {
        return this.snapshotMetrics;
    }

    public LogPolicyProvider getLogPolicyProvider() {
        return this.logPolicyProvider;
    }

    public CallNameRegistry getCallRegistry() {
        return this.callNameRegistry;
    }

    public CallNameRegistry getCallRecorder() {
        return this.callNameRegistry;
    }

    public CallNameRegistry getExitPointRegistry() {
        return this.callNameRegistry;
    }

    public CallNameRegistry getBackendRegistry() {
        return this.callNameRegistry;
    }

    public CallNameRegistry getAsyncSnapshotRecorder() {
        return this.callNameRegistry;
    }

    public SnapshotCollector getSnapshotCollector() {
        return this.snapshotCollector;
    }

    public SnapshotCollector getDataSegmentProcessor() {
        return this.snapshotCollector;
    }

    public ServiceEndpointPolicy getServiceEndpointPolicy() {
        return this.serviceEndpointPolicy;
    }

    public MetricsStore getMetricService() {
        return this.metricsStore;
    }

    public MetricsStore getMetricsContext() {
        return this.metricsStore;
    }

    public MetricsRecorder2 getInfoPointCollector() {
        return this.metricsRecorder;
    }

    public ThresholdEvaluator getThresholdManager() {
        return this.thresholdEvaluator;
    }

    public TransactionMonitor getBTMetricsService() {
        return this;
    }

    public TransactionMonitor getTransactionControl() {
        return this;
    }

    public AgentServices getEventService() {
        return this.agentServices;
    }

    public AgentConfiguration getHostInfo() {
        return getAgentConfig();
    }

    public BTProvider getRegistrationInfo() {
        return this.btProvider;
    }

    public BTProvider getRegistrationContext() {
        return this.btProvider;
    }

    public BTProvider getDiscoveryConfig() {
        return this.btProvider;
    }

    public BciEngine getBciEngineService() {
        return this.bciEngine;
    }

    public BciEngine getInterceptorManager() {
        return this.bciEngine;
    }

    public InstrumentationContext getInstrumentationService() {
        return this.instrumentationContext;
    }

    public PropertyFlags getReentrancyGuard() {
        return this.propertyFlags;
    }

    public SnapshotManagerAccess getSnapshotManager() {
        return this.snapshotManagerAccess;
    }

    public ExitCallConfigHandler getExitCallManager() {
        return this.exitCallManager;
    }

    public ExitCallConfigHandler getRegistryService() {
        return this.exitCallManager;
    }

    public DataCollectorManager getDataCollectorManager() {
        return this.dataCollectorManager;
    }

    public PatternInstrumentor getPatternInstrumentor() {
        return this.patternInstrumentor;
    }

    public EntityIdReporter getEntityIdReporter() {
        return this.entityIdReporter;
    }

    public DebugEventNotifier getDebugEventNotifier() {
        return this.debugEventNotifier;
    }

    public ValueRecorder getValueRecorder() {
        return this.valueRecorder;
    }

    public OverflowBTConfig getOverflowBTConfig() {
        return this.overflowBTConfig;
    }

    public TransactionMonitor getTransactionListener() {
        return this;
    }

    public void onRegistered(BusinessTransaction2 transaction) {
        if (transaction != null) {
            beginTransaction(transaction);
            onTransactionRegistered();
        }
    }

    public TransactionMetricRegistry getMetricRegistry() {
        if (this.globalMetricRegistry == null) {
            synchronized (this) {
                if (this.globalMetricRegistry == null) {
                    this.globalMetricRegistry = new TransactionMetricRegistry(
                            new BusinessTransaction2(0L, null, "All"));
                }
            }
        }
        return this.globalMetricRegistry;
    }

    public ThreadExecutionTimer getExecutionTimer(ExitCallContext exitCall) {
        if (exitCall == null) {
            return null;
        }
        synchronized (this.executionTimers) {
            ThreadExecutionTimer timer = this.executionTimers.get(exitCall);
            if (timer == null) {
                timer = new ThreadExecutionTimer(Thread.currentThread(), System.currentTimeMillis(),
                        getCurrentThreadContext());
                this.executionTimers.put(exitCall, timer);
            }
            return timer;
        }
    }

    public void setDeadlockDetector(DeadlockDetector deadlockDetector) {
        this.deadlockDetector = deadlockDetector;
    }

    public DeadlockDetector getDeadlockDetector() {
        return this.deadlockDetector;
    }

    public BusinessTransactionRegistry getTransactionRegistry() {
        return this.btRegistry;
    }

    public AgentPolicy getPolicy() {
        return this.policy;
    }

    public AsyncExitInfo putAsyncExitInfo(Object carrier, AsyncExitInfo info) {
        if (carrier == null || info == null) {
            return null;
        }
        return this.asyncExitInfos.put(carrier, info);
    }

    public BciEngine getInterceptorConfig() {
        return this.bciEngine;
    }

    public AsyncHandoff getAsyncHandoff(Object handoffTarget) {
        return handoffTarget != null ? this.asyncExitInfos.get(handoffTarget) : null;
    }

    public TransactionTracker getTracker() {
        ThreadState state = this.threadStates.get();
        if (state.tracker == null && state.getTransaction() != null) {
            state.tracker = new TransactionTracker();
        }
        return state.tracker;
    }

    public TransactionTracker getTrackerNoWake() {
        return this.threadStates.get().tracker;
    }

    public TransactionEvent getTransactionEvent() {
        return this.threadStates.get().transactionEvent;
    }

    public void endTransactionEvent(TransactionContext2 transaction, Object event) {
        this.threadStates.get().transactionEvent = null;
        if (transaction != null) {
            completeTransaction(transaction);
        }
    }

    public IReportHelper getReportProvider() {
        return this.reportProvider;
    }

    public AgentSettings getAgentSettings() {
        return this.agentSettings;
    }

    public static final class AgentSettings {
        private volatile Map<String, String> current = Collections.emptyMap();

        public Map<String, String> getCurrent() {
            return this.current;
        }
    }

    public final class PatternInstrumentor {
        @SuppressWarnings({"unchecked", "rawtypes"})
        public void addBackendConfigs(Collection backendConfigs, ExitPointConfigurator[] exitPointDemarcators,
                                      CacheMap namedDemarcators) {
            new ExitPointConfigurator(exitCallRegistry, exitPointFilter)
                    .configureExitPoints(backendConfigs, exitPointDemarcators, namedDemarcators);
        }
    }

    public final class EntityIdReporter {
        public void reportNow() {
            notifyObservers(getTransactionIds());
        }
    }

    public final class DebugEventNotifier {
        public void notifySnapshotListeners() {
            TransactionContext2 transaction = getCurrentTransaction();
            AgentDebugSnapshotEvent event = new AgentDebugSnapshotEvent("snapshot",
                    transaction != null ? transaction.getTransactionKey() : null);
            if (transaction != null && transaction.getBusinessTransaction() != null) {
                event.setBusinessTransaction(transaction.getBusinessTransaction().getName());
            }
            AgentDebugEventSender.getInstance().onEvent(event);
        }
    }

    public final class ValueRecorder {
        public void record(String value) {
            registerCorrelationId(value);
        }
    }

    public final class OverflowBTConfig {
        public boolean isEnabled() {
            return booleanSetting("overflow-bt-enabled", true);
        }
    }

    public final class SnapshotManagerAccess {
        public SnapshotManagerAccess getHotspotManager() {
            return this;
        }

        public SnapshotMethodRegistrar getMethodRegistrar() {
            SnapshotContext context = snapshotContext;
            return context != null && context.getSnapshotManager() != null
                    ? context.getSnapshotManager().getTracker() : null;
        }
    }

    public final class PropertyFlags {
        public boolean isActive(String name) {
            return booleanSetting(name, false);
        }
    }

    public static final class CorrelationScope {
        private final ThreadState state;

        CorrelationScope(ThreadState state) {
            this.state = state;
        }

        public void close() {
            this.state.correlation = null;
            this.state.correlationHolder = null;
            this.state.trackedCorrelation = null;
        }
    }

    public static final class EntryState {
        private boolean inEntry;

        public boolean isInEntry() {
            return this.inEntry;
        }

        public void setInEntry(boolean inEntry) {
            this.inEntry = inEntry;
        }
    }

    public static final class CrossAppSnapshotState {
        private boolean incomingSnapshotEnabled;
        private String upstreamSnapshotGUID;

        public void setIncomingSnapshotEnabled(boolean incomingSnapshotEnabled) {
            this.incomingSnapshotEnabled = incomingSnapshotEnabled;
        }

        public void setUpstreamSnapshotGUID(String upstreamSnapshotGUID) {
            this.upstreamSnapshotGUID = upstreamSnapshotGUID;
        }
    }

    public static final class ThreadState {
        private TransactionContext2 transaction;
        private ThreadContext threadContext;
        private InterceptionContext interceptionContext;
        private String pendingName;
        private String correlation;
        private boolean notTracked;
        private boolean handOffSuppressed;
        private String incomingClientId;
        private String responseCorrelationId;
        private CorrelationHolder correlationHolder;
        private EumRequestState eumRequestState;
        private EntryState entryState;
        private CrossAppSnapshotState crossAppSnapshotState;
        private ThreadSafeList trackedCorrelation;
        private com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext agentContext;
        private TransactionTracker tracker;
        private TransactionEvent transactionEvent;

        public TransactionContext2 getTransaction() {
            return this.transaction;
        }

        public void setTransaction(TransactionContext2 transaction) {
            this.transaction = transaction;
        }

        public ThreadContext getThreadContext() {
            return this.threadContext;
        }

        public void setThreadContext(ThreadContext threadContext) {
            this.threadContext = threadContext;
        }
    }

    public static final class Settings {
        private volatile int seedCapacity = 64;

        public boolean isExcluded(String name) {
            TransactionMonitor monitor = instance;
            return monitor != null && monitor.isExcludedName(name, null);
        }

        private volatile int maxDeadlockThreads = 100;
        private volatile int debugStalls;
        private volatile int stallThreshold = 300;

        public int getSeedCapacity() {
            return this.seedCapacity;
        }

        public void setSeedCapacity(int seedCapacity) {
            this.seedCapacity = seedCapacity;
        }

        public int getMaxDeadlockThreads() {
            return this.maxDeadlockThreads;
        }

        public void setMaxDeadlockThreads(int maxDeadlockThreads) {
            this.maxDeadlockThreads = maxDeadlockThreads;
        }

        public int getDebugStalls() {
            return this.debugStalls;
        }

        public void setDebugStalls(int debugStalls) {
            this.debugStalls = debugStalls;
        }

        public int getStallThreshold() {
            return this.stallThreshold;
        }

        public void setStallThreshold(int stallThreshold) {
            this.stallThreshold = stallThreshold;
        }
    }

    public static final class InflightTransactions {
        public int getCount() {
            return inflight.size();
        }

        public String[] getTransactionNames() {
            List<String> names = new ArrayList<String>();
            for (TransactionContext2 transaction : inflight.keySet()) {
                names.add(String.valueOf(transaction));
            }
            return names.toArray(new String[names.size()]);
        }
    }

    public static final class DiscoveryLimit {
        private volatile int limit;

        public DiscoveryLimit(int limit) {
            this.limit = limit;
        }

        public int getLimit() {
            return this.limit;
        }

        public String describe() {
            return "discovery limit " + this.limit;
        }
    }

    private static final class ChangeNotifier extends Observable {
    }
}
