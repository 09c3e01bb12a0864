/*
 * Runs transaction monitoring inside the agent kernel. One shared TransactionMonitor and per-type
 * entry and exit point configurators are built at class load or in the constructor. Settings are
 * read from ConfigData properties into static volatile fields that the static getters expose, and
 * they are refreshed from property, agent XML and application-configuration callbacks. The kernel
 * is expected to call setServiceContext, configure, start and allServicesStarted in that order,
 * because each step reads fields the earlier ones set (serviceContext, agentConfig and demarcator,
 * then bciEngine and transactionConfig). experimentalMode picks the TransactionMonitorFacade and
 * ExperimentalReportingSink pair over the legacy pair. A nonzero loopBreakMode makes the loops
 * stop after their first slot and the property handler keep testing later keys.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.ManagedService;
import com.appdynamics.apm.appagent.api.ITransactionDemarcator;
import com.appdynamics.javax.xml.parsers.ParserConfigurationException;
import com.appdynamics.org.w3c.dom.Document;
import com.appdynamics.org.xml.sax.SAXException;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernelLoader;
import com.fenvetra.ee.agent.appagent.kernel.AppAgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.AgentConfiguration;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.ConfigUnsupported;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernelSpi;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentStopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigDataListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.MBeanListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentEvent;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DebugLoggingInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DemarcationSink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InstrumentationBinder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.LegacyTransactionMonitorFacade;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.StallWatchdog;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.StringTagCache;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitorFacade;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRuleLoader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallConfigHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigConstants;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.TransactionConfigUpdater;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.ExitPointDefinitionConfigurator;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.constants.InstrumentationLevel;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointTypes;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointTypes;
import com.fenvetra.ee.rest.controller.request.ConfigRequest2;
import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.ee.util.PropertyUtil;
import com.fenvetra.ee.util.XmlParseException;
import com.fenvetra.ee.util.XmlUtils;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Observer;

/**
 * Listens for service properties, agent events and config data as well as implementing the service
 * SPI. Most of its state is static, so every instance reads and writes the same monitor,
 * configurator arrays, demarcator and settings.
 */
public class TransactionMonitorService implements TransactionMonitorServiceSpi, ServicePropertyListener, MBeanListener, ConfigDataListener {
    /**
     * Built at class initialization through the same prepareText and decodeText pair as the
     * strings table.
     */
    static final String lookupKey = decodeText(prepareText(""));

    /**
     * Property keys and log texts, each decoded and interned once at class initialization. Code
     * refers to them only by position, so the same index must keep meaning the same key in
     * configure's reads, the properties array it registers, and the key tests in
     * servicePropertyChanged. Static fields initialize in textual order, so this table is ready
     * before log and before createTransactionMonitor, which both read it.
     */
    private static final String[] strings = {
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
        decodeText(prepareText("")),
    };

    /**
     * Must be initialized before transactionMonitor below, because createTransactionMonitor logs
     * through it when reflective creation fails.
     */
    static Logger log = Logger.getLogger(decodeText(prepareText("")));
    /**
     * Indexed by the ordinal of each TransactionEntryPointType.
     * MonitorConfigurator.registerDemarcators fills it in the constructor, and slots it leaves
     * empty stay null, which is why every loop over it checks for null.
     */
    public static final EntryPointConfigurator[] entryPointDemarcators = new EntryPointConfigurator[TransactionEntryPointTypes.count()];
    /**
     * Exit-side counterpart of entryPointDemarcators, also indexed by enum ordinal and also able
     * to hold null slots.
     */
    public static final ExitPointConfigurator[] exitPointDemarcators = new ExitPointConfigurator[TransactionExitPointTypes.count()];
    /**
     * Configurators looked up by name rather than by enum type. applyXmlConfig calls get on each
     * key without a null check, so each key is expected to stay mapped while that loop runs.
     */
    public static final CacheMap<String, ExitPointConfigurator> namedDemarcators = new CacheMap<String, ExitPointConfigurator>();
    /**
     * Collects the monitor and the demarcator registered by initDemarcator, so that hotDisable and
     * hotEnable switch them all in one call.
     */
    final HotSwapRegistry agentRegistry = new HotSwapRegistry();
    /**
     * One monitor per class load, shared by the static getters and by every instance.
     */
    static final TransactionMonitor transactionMonitor = createTransactionMonitor();
    ServiceContext serviceContext;
    ConfigData agentConfig;
    String fallbackConfigUrl;
    /**
     * Stays null until start runs, so getTransactionConfig returns null before then, and
     * allServicesStarted relies on start having set it.
     */
    private static TransactionConfigUpdater transactionConfig;
    private static final BtDiscoveryConfigSource discoverySource = new BtDiscoveryConfigSource();
    private static ExitCallConfigHandler exitCallManager;
    InstrumentationContext bciEngine;

    /**
     * Read from the properties in configure and acted on in start. It defaults to false when the
     * property is missing.
     */
    private boolean initOnStart;
    /**
     * Replaced by initDemarcator in configure and again by swapDemarcator when its type no longer
     * matches experimentalMode. getDemarcator and getDemarcatorSink read it, so it is null before
     * configure.
     */
    static TransactionManager demarcator;
    private final MonitorConfigurator configurator;
    private final EumConfigurator eumConfig;
    private final InterceptorRegistrar2 serviceHandler;
    /**
     * Stays -1 until a configuration response carries an ApplicationConfiguration. Until then
     * non-initial requests also send -1.
     */
    private long lastModificationTimestamp = -1;
    /**
     * Set by initReportingSinks. servicePropertyChanged pushes the two remembered property values
     * into whichever sink is current.
     */
    static ReportingSink configSink;
    static Entry ruleEngine;
    static InstrumentationBinder configBinder;

    /**
     * Chooses the experimental or the legacy facade and sink. It is also the fallback when parsing
     * the monitoring-enabled property value.
     */
    public static volatile boolean experimentalMode=true;
    public static volatile boolean collectStats=true;

    /**
     * Indexed by TransactionExitPointType ordinal. updateExitPointFlags always publishes a freshly
     * built array, so readers of this volatile reference never see a half-filled set of flags.
     */
    public static volatile boolean[] exitPointEnabled = new boolean[EnumUtils.enumConstantCount(TransactionExitPointType.class)];

    /**
     * Remembered so that initReportingSinks can apply it to a newly created sink. Values set
     * before any sink existed are not lost this way.
     */
    private String primaryPropertyValue;
    private String secondaryPropertyValue;

    public static volatile boolean enableDetailedReporting = true;
    private static volatile boolean collectCallerInfo = true;
    private static volatile String agentNameOverride;
    private static volatile boolean trackCorrelation = false;
    private static volatile boolean suppressIdentifiers;
    private static volatile boolean developmentMode = false;
    private static volatile boolean developmentInstrumentation = false;
    /**
     * The numeric limits below start at these defaults. configure and servicePropertyChanged pass
     * the current value as the fallback, so a missing property keeps whatever value the field
     * already held.
     */
    private static volatile int maxTransactionsPerInterval = 500;
    private static volatile int maxSnapshotsPerInterval = 50;
    private static volatile boolean crossAppCorrelationEnabled;
    private static volatile boolean exitCallTracing;
    private static volatile boolean cacheEnabled = false;
    private static volatile int maxErrorsPerInterval = 100;
    private static volatile int maxSegmentsPerRequest = 50;
    private static volatile int maxCallChainDepth = 500;
    private static volatile int maxChainLength = 200;
    private static volatile int maxRetries = 500;
    /**
     * Cached lazily by isCrossAppCorrelationEnabled on its first call.
     */
    private static volatile IConfigurationChannel configChannel;
    private static volatile boolean infoProviderDisabled;
    private static volatile boolean detailMode;
    private static volatile MonitorInfoProvider infoProvider;
    /**
     * Observers added through addConfigObserver get every agent event after the configurator and
     * the demarcator have handled it.
     */
    private static final ChangeNotifier configObservable = new ChangeNotifier();

    private static AgentContext agentContext;

    /**
     * Zero by default. start raises it when AFastMethodInterceptor.controlFlag is set. Methods
     * copy it into a local at entry: when the copy is nonzero, demarcator loops break after the
     * first slot and servicePropertyChanged keeps testing later keys after a match.
     */
    public static int loopBreakMode;

    /**
     * Reads an implementation class name from the property at strings[6] and creates it
     * reflectively. Any exception is logged and falls through to a plain TransactionMonitor, as
     * does an absent property, so this never returns null.
     */
    private static TransactionMonitor createTransactionMonitor() {
        final String classNameDef = PropertyUtil.getProperty(strings[6]);

        if(classNameDef != null) {
            try {
                Class<?> clazz = ReflectionHelper.loadClass(classNameDef);
                return (TransactionMonitor) ReflectionHelper.instantiate(clazz);
            } catch (Exception e) {
                log.error(strings[7] + classNameDef + strings[5], e);
            }
        }

        return new TransactionMonitor();
    }

    /**
     * Also set as a side effect of setServiceContext, which takes the value from the kernel.
     */
    public static AgentContext getServiceHost() {
        return agentContext;
    }

    public static void setServiceHost(AgentContext serviceHost) {
        TransactionMonitorService.agentContext = serviceHost;
    }

    /**
     * Fills the static configurator arrays and the named map, then hands them to the shared
     * monitor and registers the monitor for hot enable and disable. Only after that are the
     * helpers created; MonitorConfigurator receives this instance.
     */
    public TransactionMonitorService() {
        MonitorConfigurator.registerDemarcators(entryPointDemarcators, exitPointDemarcators, namedDemarcators);
        transactionMonitor.setExitPointDemarcators(exitPointDemarcators);
        transactionMonitor.setNamedDemarcators(namedDemarcators);
        agentRegistry.register(transactionMonitor);
        configurator = new MonitorConfigurator(this);
        eumConfig = new EumConfigurator();
        serviceHandler = new InterceptorRegistrar2();
    }

    /**
     * Used as the listener key in configure, both directly through strings[44] and through this
     * method, so both registrations share one name.
     */
    public String getName() {
        return strings[44];
    }

    /**
     * The given context must also implement AgentKernelSpi, or the casts throw ClassCastException.
     * transactionMonitor.init runs before getConfigChannel is read for the optional
     * ManagedService, because the channel comes from that initialization.
     */
    public void setServiceContext(ServiceContext sc) {
        this.serviceContext = sc;
        TransactionMonitorService.agentContext = ((AgentKernelSpi) serviceContext).getAgentContext();
        AgentServices agentServices = ((AgentKernelSpi) serviceContext).getCommonServices().getAgentServices();
        SnapshotContext agentSnapshotProvider = (SnapshotContext) serviceContext.getService(SnapshotContext.class);
        InstrumentationContext bciContext = (InstrumentationContext) serviceContext.getService(InstrumentationContext.class);
        transactionMonitor.init(serviceContext, agentContext, agentServices, agentSnapshotProvider, sc.getAgentKernel().getConfigManager(), bciContext, sc.getScheduler());
        ManagedService instrumentation = (ManagedService) serviceContext.getService(ManagedService.class);
        if (instrumentation != null) {
            instrumentation.createTransactionMonitor(agentServices, transactionMonitor.getConfigChannel(), sc.getScheduler());
        }
        configurator.setInstrumentationContext(bciContext);
        StallWatchdog.setLogDirectory(sc.getAgentKernel().getLogsDir());
    }

    /**
     * Copies each property into its static field and logs it, using a fixed default or the field's
     * current value when the property is absent. It then builds the demarcator and registers this
     * service for config data, for the listed properties and for agent XML changes, and last
     * configures every configurator. serviceContext must already be set, because initDemarcator
     * and the config manager lookup dereference it.
     */
    public void configure(ConfigData ac) throws AgentConfigException {
        int loopBreakFlag = loopBreakMode;
        this.agentConfig = ac;
        transactionMonitor.configure(ac);
        // Defaults to false, so instrumentation is not forced at start unless the property says
        // so.
        this.initOnStart = StringUtils.getBoolean((String) ac.getProperties().get(strings[46]), false);
        // The kernel's monitoring switch defaults to true when the property is absent.
        AgentKernelLoader.getKernel().setMonitoringEnabled(StringUtils.getBoolean((String) ac.getProperties().get(strings[21]), true));
        log.info(strings[38] + experimentalMode);
        enableDetailedReporting = StringUtils.getBoolean((String) ac.getProperties().get(strings[42]), true);
        log.info(strings[64] + enableDetailedReporting);
        collectCallerInfo = StringUtils.getBoolean((String) ac.getProperties().get(strings[65]), true);
        log.info(strings[25] + collectCallerInfo);
        agentNameOverride = (String) ac.getProperties().get(strings[61]);
        log.info(strings[62] + agentNameOverride);
        trackCorrelation = StringUtils.getBoolean((String) ac.getProperties().get(strings[49]), false);
        log.info(strings[31] + trackCorrelation);
        suppressIdentifiers = StringUtils.getBoolean((String) ac.getProperties().get(strings[52]), false);
        log.info(strings[60] + Boolean.toString(suppressIdentifiers));
        // For example, with no value under strings[37] the fallback is the current field value,
        // 500 on the first call, so the limit stays 500.
        maxTransactionsPerInterval = StringUtils.getInt((String) ac.getProperties().get(strings[37]), maxTransactionsPerInterval);
        log.info(strings[36] + Integer.toString(maxTransactionsPerInterval));
        maxSnapshotsPerInterval = StringUtils.getInt((String) ac.getProperties().get(strings[29]), maxSnapshotsPerInterval);
        log.info(strings[19] + Integer.toString(maxSnapshotsPerInterval));
        crossAppCorrelationEnabled = StringUtils.getBoolean((String) ac.getProperties().get(strings[24]), true);
        log.info(strings[59] + crossAppCorrelationEnabled);
        exitCallTracing = StringUtils.getBoolean((String) ac.getProperties().get(strings[30]),false);
        log.info(strings[50] + exitCallTracing);
        maxErrorsPerInterval = StringUtils.getInt((String) ac.getProperties().get(strings[32]), maxErrorsPerInterval);
        log.info(strings[26] + Integer.toString(maxErrorsPerInterval));
        maxSegmentsPerRequest = StringUtils.getInt((String) ac.getProperties().get(strings[18]), maxSegmentsPerRequest);
        log.info(strings[55] + Integer.toString(maxSegmentsPerRequest));
        maxCallChainDepth = StringUtils.getInt((String) ac.getProperties().get(strings[53]), maxCallChainDepth);
        log.info(strings[63] + Integer.toString(maxCallChainDepth));
        maxChainLength = StringUtils.getInt((String) ac.getProperties().get(strings[56]), maxChainLength);
        log.info(strings[57] + Integer.toString(maxChainLength));
        maxRetries = StringUtils.getInt((String) ac.getProperties().get(strings[54]), maxRetries);
        log.info(strings[34] + Integer.toString(maxRetries));
        infoProviderDisabled = StringUtils.getBoolean((String) ac.getProperties().get(strings[41]), false);
        log.info(strings[35] + infoProviderDisabled);
        detailMode = StringUtils.getBoolean((String) ac.getProperties().get(strings[66]), false);
        log.info(strings[28] + detailMode);
        // infoProvider is created only in allServicesStarted, so on the first configure it is
        // normally null. A later configure pushes the new detail mode into the existing provider.
        if (infoProvider != null) {
            infoProvider.setDetailMode(detailMode);
        }

        // Must run before applyConfiguration, which calls demarcator.configure.
        initDemarcator();
        final IConfigManager configManager = serviceContext.getAgentKernel().getConfigManager();
        configManager.registerConfigDataChangeListener(strings[44], this);
        TransactionRuleLoader transactionRuleLoader = new TransactionRuleLoader(ac.getAgentXmlConfig());
        // Keys for which servicePropertyChanged is called at runtime. A key handled there but
        // missing here only takes effect on the next configure.
        String[] properties = {
            strings[51],
            strings[23],
            strings[48],
            strings[21],
            strings[22],
            strings[10],
            strings[8],
            strings[42],
            strings[65],
            strings[61],
            strings[49],
            strings[52],
            strings[27],
            strings[37],
            strings[33],
            strings[39],
            strings[43],
            strings[45],
            strings[40],
            strings[29],
            strings[24],
            strings[20],
            strings[58],
            strings[32],
            strings[18],
            strings[47],
            strings[53],
            strings[56],
            strings[54]
        };
        configManager.registerConfigPropertyChangeListener(getName(), properties, this);
        // The rule loader and this service both listen to agent XML changes under the same service
        // name.
        configManager.registerAgentXMLConfigChangeListener(getName(), transactionRuleLoader);
        configManager.registerAgentXMLConfigChangeListener(getName(), this);
        eumConfig.setConfig(ac);
        serviceHandler.setConfig(ac);
        applyConfiguration();
        // Uses the loopBreakMode copy taken at entry; when it was nonzero, the shared interceptor
        // control flag is flipped once per configure call.
        if(0!=loopBreakFlag){
            AFastMethodInterceptor.controlFlag = !AFastMethodInterceptor.controlFlag;
        }
    }

    /**
     * In experimental mode with loopBreakMode zero, the new facade is registered and kept. If
     * loopBreakMode is nonzero it falls through, so the legacy facade replaces it and only the
     * legacy one gets registered.
     */
    private void initDemarcator() {
        if (experimentalMode) {
            demarcator = new TransactionMonitorFacade(serviceContext.getAgentKernel().getConfigManager(),
                    serviceContext.getScheduler(), agentConfig);
            log.info(strings[16]);
            if (0 == loopBreakMode) {
                agentRegistry.register(demarcator);
                return;
            }
        }

        demarcator = new LegacyTransactionMonitorFacade(serviceContext.getAgentKernel().getConfigManager(),
                serviceContext.getScheduler(), agentConfig);
        log.info(strings[17]);
        agentRegistry.register(demarcator);
    }


    /**
     * Passes the agent config and config manager to each non-null entry configurator, then each
     * exit configurator, then EUM, the service handler and the demarcator. With a nonzero
     * loopBreakMode each array loop stops after its first slot, even when that slot is null.
     */
    private void applyConfiguration() {
        int loopBreakFlag = loopBreakMode;
        IConfigManager config = serviceContext.getAgentKernel().getConfigManager();
        for (EntryPointConfigurator epd : entryPointDemarcators) {
            if (null != epd) {
                epd.configure(agentConfig, config);
            }
            if (0 != loopBreakFlag) {
                break;
            }
        }
        for (ExitPointConfigurator epd : exitPointDemarcators) {
            if (null != epd) {
                epd.configure(agentConfig, config);
            }
            if (0 != loopBreakFlag) {
                break;
            }
        }
        eumConfig.configure(agentConfig, config);
        serviceHandler.configure();
        demarcator.configure(agentConfig, config);
    }

    /**
     * Fetches the BCI engine and builds the transaction config updater over the entry
     * configurators, plus an exit-call handler over the monitor's exit-call registry. Both are
     * registered for config data under their own names. demarcator must exist by now, so configure
     * has to run first.
     */
    public void start() throws AgentStartException {
        int loopBreakFlag = loopBreakMode;
        bciEngine = (InstrumentationContext) serviceContext.getService(InstrumentationContext.class);
        MonitorConfigurator.attach(this);
        transactionConfig = new TransactionConfigUpdater(this, bciEngine, entryPointDemarcators, new ExitPointDefinitionConfigurator(bciEngine), new InstrumentationRuleHandler(bciEngine, serviceContext));
        final ExitCallRegistry exitCallRegistry = getTransactionMonitor().getExitCallManager().getRegistry();
        exitCallManager = new ExitCallConfigHandler(exitCallRegistry);
        registerConfigListener(strings[102], transactionConfig);
        registerConfigListener(strings[101], exitCallManager);
        // Instruments immediately only when the property read in configure asked for it.
        if (initOnStart) {
            configurator.instrumentNow();
        }
        demarcator.setInstrumentationContext(bciEngine);
        // With controlFlag set, loopBreakMode becomes the entry copy plus one; for example 0
        // becomes 1, so later calls take the nonzero paths.
        if (AFastMethodInterceptor.controlFlag) {
            loopBreakFlag++;
            loopBreakMode = loopBreakFlag;
        }
    }

    /**
     * Registers under the caller's name, so separate listeners can sit under separate names on the
     * same config manager.
     */
    public void registerConfigListener(String name, ConfigDataListener configDataListener) {
        serviceContext.getAgentKernel().getConfigManager().registerConfigDataChangeListener(name, configDataListener);
    }

    public String getConfigFilePath() {
        return MonitorConfigurator.getConfigFilePath(this);
    }

    /**
     * Stopping is not supported and always throws; hotDisable is the shown way to switch
     * monitoring off at runtime.
     */
    public void stop() throws AgentStopException {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns null for a type whose slot was not filled by registerDemarcators.
     */
    public static EntryPointConfigurator getEntryPointDemarcator(TransactionEntryPointType entryPointType) {
        return entryPointDemarcators[EnumUtils.enumOrdinal(entryPointType)];
    }

    public static TransactionMonitor getTransactionMonitor() {
        return transactionMonitor;
    }

    public static TransactionMonitor getInstance() {
        return transactionMonitor;
    }

    /**
     * Returns the same shared monitor as the two getters above, typed as this package's
     * AgentContext.
     */
    public static com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext getAgentContext() {
        return transactionMonitor;
    }

    public static ITransactionDemarcator getDemarcator() {
        return demarcator;
    }

    /**
     * Dereferences demarcator, so it throws NullPointerException if called before configure has
     * run initDemarcator.
     */
    public static DemarcationSink getDemarcatorSink() {
        return demarcator.getDemarcatorSink();
    }

    /**
     * These identifiers all come from the monitor's config channel, which init in
     * setServiceContext provides.
     */
    public static String getComponentIdString() {
        return transactionMonitor.getConfigChannel().getComponentIDString();
    }

    public static String getServerId() {
        return transactionMonitor.getConfigChannel().getServerID();
    }

    public static long getComponentId() {
        return transactionMonitor.getConfigChannel().getComponentID();
    }

    /**
     * Same value as getComponentId.
     */
    public static long getLocalComponentId() {
        return getComponentId();
    }

    public static long getNodeId() {
        return transactionMonitor.getConfigChannel().getNodeID();
    }

    /**
     * Alias for getDiscoverySource.
     */
    public static BtDiscoveryConfigSource getRegistrationSource() {
        return getDiscoverySource();
    }

    public static BtDiscoveryConfigSource getDiscoverySource() {
        return discoverySource;
    }

    public static TransactionConfigUpdater getTransactionConfig() {
        return transactionConfig;
    }

    /**
     * Runs after every service has started. An uninitialized config channel is only logged. The
     * XML config is applied and instrumentation is attached before the BCI engine is activated,
     * then sinks and the demarcator are rebuilt for the current mode and the binder is attached.
     * The info provider is created unless the property read in configure disabled it.
     */
    public void allServicesStarted() {
        if (!transactionMonitor.getConfigChannel().isInitialized()) {
            log.info(strings[15]);
        }
        // Throws RuntimeException if the XML config cannot be loaded or applied, which stops the
        // rest of this method.
        applyXmlConfig();
        bciEngine.activate();
        transactionConfig.reset();
        reconfigureSinks();
        configBinder = new InstrumentationBinder(bciEngine, (AgentKernelSpi) serviceContext);
        configBinder.configure(agentConfig, serviceContext.getAgentKernel().getConfigManager());
        configBinder.instrument(bciEngine, experimentalMode);
        if (!infoProviderDisabled) {
            infoProvider = new TransactionMonitorInfoProvider(log, transactionMonitor);
            infoProvider.setDetailMode(detailMode);
        }
    }

    /**
     * Sinks are rebuilt first, then the demarcator is replaced only if its type no longer matches
     * the mode.
     */
    void reconfigureSinks() {
        log.info(strings[100] + experimentalMode);
        initReportingSinks();
        swapDemarcator();
    }

    /**
     * Acts only when the current facade does not match experimentalMode. For example, with
     * experimentalMode true and a legacy facade in place, it reads the congestion threshold and
     * expanded capacity, shuts the old facade down, and builds a TransactionMonitorFacade with
     * those same two values. Any Throwable is swallowed and logged only when debug logging is on,
     * leaving the old or partly replaced demarcator in place.
     */
    void swapDemarcator() {
        try {
            boolean useNew = experimentalMode;
            boolean useOld = !useNew;
            if (
                    (useNew && demarcator instanceof LegacyTransactionMonitorFacade)
                            || (useOld && demarcator instanceof TransactionMonitorFacade)
                    ) {
                int oldCongestionThreshold = demarcator.getCongestionThreshold();
                int oldExpandedCapacity = demarcator.getExpandedCapacity();
                demarcator.shutdown();
                if (useNew) {
                    demarcator = new TransactionMonitorFacade(serviceContext.getAgentKernel().getConfigManager(),
                            serviceContext.getScheduler(), oldCongestionThreshold, oldExpandedCapacity);
                    log.info(strings[14]);
                    if (0 == loopBreakMode) {
                        return;
                    }
                }

                demarcator = new LegacyTransactionMonitorFacade(serviceContext.getAgentKernel().getConfigManager(),
                        serviceContext.getScheduler(), bciEngine, oldCongestionThreshold, oldExpandedCapacity);
                log.info(strings[13]);
            }
        } catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.error(strings[12], e);
            }
        }
    }

    /**
     * Builds the sink for the current mode inside a labelled block. The experimental branch also
     * builds the rule engine and leaves the block when loopBreakMode is zero; otherwise the legacy
     * sink is built and replaces configSink. After the block, the remembered property values are
     * reapplied to whichever sink ended up current.
     */
    void initReportingSinks() {
        sinkSetup: {
            if (experimentalMode) {

                ExperimentalReportingSink sink = new ExperimentalReportingSink();
                sink.configure(agentConfig, serviceContext.getAgentKernel().getConfigManager());
                sink.setConfig(agentConfig);
                sink.instrument(bciEngine, true);
                configSink = sink;

                // The local variable shadows the static field, so the assignment below names the
                // class to reach the field.
                Entry ruleEngine = new Entry();
                ruleEngine.configure(agentConfig, serviceContext.getAgentKernel().getConfigManager(), bciEngine);
                TransactionMonitorService.ruleEngine = ruleEngine;
                log.info(strings[9]);
                if (0 == loopBreakMode) {
                    break sinkSetup;
                }
            }

            LegacyReportingSink sink = new LegacyReportingSink();
            sink.configure(agentConfig, serviceContext.getAgentKernel().getConfigManager());
            sink.setConfig(agentConfig);
            sink.instrument(bciEngine, false);
            configSink = sink;
            log.info(strings[11]);
        }

        // Reads the static once, so both property updates go to the same sink.
        ReportingSink sink1 = configSink;
        if (null != sink1) {
            // Empty or null remembered values are skipped, leaving the sink's own setting in
            // place.
            if (StringUtils.isNotEmpty(primaryPropertyValue)) {
                sink1.setProperty(getName(), strings[10], primaryPropertyValue);
            }
            if (StringUtils.isNotEmpty(secondaryPropertyValue)) {
                sink1.setProperty(getName(), strings[8], secondaryPropertyValue);
            }
        }
    }

    /**
     * Boolean.parseBoolean gives false for a null or missing property and for any text other than
     * true in any case.
     */
    boolean isEnabledInConfig() {
        return Boolean.parseBoolean(((String) this.agentConfig.getProperties().get(strings[51])));
    }

    /**
     * Uses the bundled config stream when the kernel runs on built-in config. Otherwise it parses
     * the file at the configured path if that file exists, or else fallbackConfigUrl. A parse
     * failure is thrown to the caller instead of returning null.
     */
    private Document loadXmlConfig() throws XmlParseException, IOException, SAXException, ParserConfigurationException {
        if (AgentKernel.getInstance().useBuiltInConfig()) {
            return XmlUtils.parseStream(ConfigUnsupported.unsupportedSecond());
        }
        String configFilePath = getConfigFilePath();
        File agentDefaultConfigFile = new File(configFilePath);

        Document document;

        if (agentDefaultConfigFile.exists()) {
            log.info(strings[71]);
            document = XmlUtils.parseFileOrThrow(configFilePath, strings[70], new LoggerAdapter(log));
            log.info(strings[68] + configFilePath + "");
        } else {
            log.info(strings[69]);
            document = XmlUtils.parseFileOrThrow(fallbackConfigUrl, strings[70], new LoggerAdapter(log));
            log.info(strings[68] + fallbackConfigUrl + "");
        }
        return document;
    }

    /**
     * Loads the XML document and lets each entry configurator read it. Then it instruments the
     * entry, exit and named configurators, EUM and the service handler in that order, and last
     * applies the configurator's settings. Every load or parse failure is rethrown as a
     * RuntimeException with the same message.
     */
    private void applyXmlConfig() {
        int loopBreakFlag = loopBreakMode;
        try {
            Document doc = loadXmlConfig();
            // A null document skips the XML step but still runs the instrumentation loops below.
            if (null != doc) {
                ConfigConstants config = new ConfigConstants(doc.getDocumentElement());
                for (EntryPointConfigurator epd : entryPointDemarcators) {
                    if (null != epd) {
                        epd.applyXmlConfig(config);
                    }
                    if (0 != loopBreakFlag) {
                        break;
                    }
                }
            }
        } catch (XmlParseException e) {
            throw new RuntimeException(strings[67], e);
        } catch (TransactionKey e) {
            throw new RuntimeException(strings[67], e);
        } catch (Exception e) {
            throw new RuntimeException(strings[67], e);
        }

        SnapshotContext snapshotContext = (SnapshotContext) serviceContext.getService(SnapshotContext.class);

        for (EntryPointConfigurator epd : entryPointDemarcators) {
            if (null != epd) {
                epd.instrument(bciEngine, snapshotContext);
            }
            if (0 != loopBreakFlag) {
                break;
            }
        }

        for (ExitPointConfigurator epd : exitPointDemarcators)  {
            if (null != epd) {
                epd.instrument(bciEngine, snapshotContext);
            }
            if (0 != loopBreakFlag) {
                break;
            }
        }

        // Named configurators are fetched by key with no null check, so every listed key must
        // still map to a configurator.
        for (String name : namedDemarcators.keys()) {
            namedDemarcators.get(name).instrument(bciEngine, snapshotContext);
            if (0 != loopBreakFlag) {
                break;
            }
        }

        eumConfig.instrument(bciEngine, snapshotContext);
        serviceHandler.instrument(bciEngine);
        configurator.applyConfig();
    }

    /**
     * Disables the monitor and every registered component, then clears error settings,
     * configurator state and the tag cache.
     */
    public void hotDisable() {
        transactionMonitor.disable();
        agentRegistry.disableAll();
        ErrorSettings.reset();
        MonitorConfigurator.reset();
        StringTagCache.clear();
        log.info(strings[72]);
    }

    /**
     * Enables in the reverse order of hotDisable: registered components first, then the monitor.
     */
    public void hotEnable() {
        agentRegistry.enableAll();
        transactionMonitor.enable();
    }

    /**
     * Every change is first copied into the monitor's configuration. Then the key is tested
     * against each handled property in turn; with loopBreakMode zero at entry, the first matching
     * branch returns. Some branches ignore empty values and keep the current setting, others parse
     * with the current value as fallback.
     */
    public void servicePropertyChanged(String s, String propertyName, String propertyValue) {
        int loopBreakFlag = loopBreakMode;
        log.info(strings[83] + propertyName + strings[93] + propertyValue);
        transactionMonitor.getConfiguration().setProperty(propertyName, propertyValue);
        // This key is only stored in agentConfig, which isEnabledInConfig reads.
        if(strings[51].equals(propertyName)){
            agentConfig.getProperties().put(propertyName, propertyValue);
            if(0 == loopBreakFlag) {
                return;
            }
        }
        if(strings[48].equals(propertyName)){
            agentConfig.getProperties().put(propertyName, propertyValue);
            // The value is stored even when the kernel is disabled, but reinitialization is
            // skipped then.
            if(AgentKernel.getInstance().isDisabled()) {
                return;
            }
            configurator.reinitialize();
            if(0 == loopBreakFlag) {
                return;
            }
        }
        if (strings[23].equals(propertyName)) {
            // The value is split into a list of class names that get debug-logging
            // instrumentation.
            List<String> loggingClasses = StringUtils.splitToList(propertyValue);
            DebugLoggingInterceptor.logClasses(bciEngine, loggingClasses);
            if(0 == loopBreakFlag) {
                return;
            }
        }
        // Ignored when the kernel runs on built-in config. An empty value is only warned about,
        // and any other value is parsed with experimentalMode as the fallback.
        if (strings[21].equals(propertyName) && !AgentKernel.getInstance().useBuiltInConfig()) {
            if (StringUtils.isEmpty(propertyValue)) {
                log.warn(strings[75]);
                if(0 == loopBreakFlag) {
                    return;
                }
            }
            log.info(strings[96] + propertyValue + strings[78]);
            setMonitoringEnabled(StringUtils.getBoolean(propertyValue, experimentalMode));
            if(0 == loopBreakFlag) {
                return;
            }
        }

        if (strings[22].equals(propertyName)) {
            updateExitPointFlags(propertyValue);
            if(0 == loopBreakFlag) {
                return;
            }
        }
        // Remembered and, if a sink exists, applied to it now. initReportingSinks reapplies it to
        // any later sink.
        if (strings[10].equals(propertyName)) {
            this.primaryPropertyValue = propertyValue;
            ReportingSink sink = configSink;
            if (null != sink) {
                sink.setProperty(getName(), strings[10], propertyValue);
            }
            if(0 == loopBreakFlag) {
                return;
            }
        }
        if (strings[8].equals(propertyName)) {
            this.secondaryPropertyValue = propertyValue;
            ReportingSink sink = configSink;
            if (null != sink) {
                sink.setProperty(getName(), strings[8], propertyValue);
            }
            if(0 == loopBreakFlag) {
                return;
            }
        }

        if (strings[42].equals(propertyName)) {
            enableDetailedReporting = StringUtils.getBoolean(propertyValue, enableDetailedReporting);
            log.info(strings[97] + enableDetailedReporting);
            if(0 == loopBreakFlag) {
                return;
            }
        }

        if (strings[65].equals(propertyName)) {
            collectCallerInfo = StringUtils.getBoolean(propertyValue, collectCallerInfo);
            log.info(strings[85] + collectCallerInfo);
            if(0 == loopBreakFlag) {
                return;
            }
        }

        // Empty values are skipped so an existing override is not cleared.
        if (strings[61].equals(propertyName) && StringUtils.isNotEmpty(propertyValue)) {
            agentNameOverride = propertyValue;
            log.info(strings[94] + agentNameOverride);
            if(0 == loopBreakFlag) {
                return;
            }
        }

        if (strings[49].equals(propertyName) && StringUtils.isNotEmpty(propertyValue)) {
            boolean correlation = StringUtils.getBoolean(propertyValue, trackCorrelation);
            trackCorrelation = correlation;
            log.info(strings[82] + correlation);
            if(0 == loopBreakFlag) {
                return;
            }
        }

        if (strings[52].equals(propertyName)) {
            suppressIdentifiers = StringUtils.getBoolean(propertyValue, suppressIdentifiers);
            log.info(strings[79] + Boolean.toString(suppressIdentifiers));
            if(0 == loopBreakFlag) {
                return;
            }
        }

        // Development mode is the OR of this flag and the controller's instrumentation level, so
        // updateMonitorMode recomputes the combined value.
        if (strings[27].equals(propertyName) && StringUtils.isNotEmpty(propertyValue)) {
            developmentMode = StringUtils.getBoolean(propertyValue, developmentMode);
            log.info(strings[84] + developmentMode);
            updateMonitorMode();
            if(0 == loopBreakFlag) {
                return;
            }
        }

        if (strings[37].equals(propertyName) && StringUtils.isNotEmpty(propertyValue)) {
            maxTransactionsPerInterval = StringUtils.getInt(propertyValue, maxTransactionsPerInterval);
            log.info(strings[87] + Integer.toString(maxTransactionsPerInterval));
            if(0 == loopBreakFlag) {
                return;
            }
        }

        if (strings[33].equals(propertyName)) {
            TransactionMonitor tm = getTransactionMonitor();
            tm.getSettings().setSeedCapacity(StringUtils.getInt(propertyValue, tm.getSettings().getSeedCapacity()));
            log.info(strings[76] + tm.getSettings().getSeedCapacity());
            if(0 == loopBreakFlag) {
                return;
            }
        }

        if (strings[39].equals(propertyName)) {
            TransactionMonitor tm = getTransactionMonitor();
            tm.getSettings().setMaxDeadlockThreads(StringUtils.getInt(propertyValue, tm.getSettings().getMaxDeadlockThreads()));
            log.info(strings[91] + tm.getSettings().getMaxDeadlockThreads());
            // The new limit is also pushed to the deadlock detector, so it applies without waiting
            // for the detector to reread the settings.
            getTransactionMonitor().getDeadlockDetector().setMaxThreads(tm.getSettings().getMaxDeadlockThreads());
            if(0 == loopBreakFlag) {
                return;
            }
        }

        if (strings[45].equals(propertyName)) {
            TransactionMonitor tm = getTransactionMonitor();
            tm.getSettings().setDebugStalls(StringUtils.getInt(propertyValue, tm.getSettings().getDebugStalls()));
            log.info(strings[89] + tm.getSettings().getDebugStalls());
            if(0 == loopBreakFlag) {
                return;
            }
        }

        if (strings[43].equals(propertyName)) {
            TransactionMonitor tm = getTransactionMonitor();
            tm.getSettings().setStallThreshold(StringUtils.getInt(propertyValue, tm.getSettings().getStallThreshold()));
            log.info(strings[95] + tm.getSettings().getStallThreshold());
            if(0 == loopBreakFlag) {
                return;
            }
        }

        if (strings[40].equals(propertyName)) {
            // The fallback is a fixed 2000 rather than the current poll interval.
            AppAgentKernel.getInstance().getConfigPoller().setPollInterval(StringUtils.getInt(propertyValue, 2000));
            if(0 == loopBreakFlag) {
                return;
            }
        }

        if (strings[29].equals(propertyName) && StringUtils.isNotEmpty(propertyValue)) {
            maxSnapshotsPerInterval = StringUtils.getInt(propertyValue, maxSnapshotsPerInterval);
            log.info(strings[99] + Integer.toString(maxSnapshotsPerInterval));
            if(0 == loopBreakFlag) {
                return;
            }
        }

        if (strings[24].equals(propertyName)) {
            crossAppCorrelationEnabled = StringUtils.getBoolean(propertyValue, crossAppCorrelationEnabled);
            log.info(strings[88] + crossAppCorrelationEnabled);
            if(0 == loopBreakFlag) {
                return;
            }
        }

        if (strings[20].equals(propertyName)) {
            cacheEnabled = StringUtils.getBoolean(propertyValue, cacheEnabled);
            log.info(strings[80] + cacheEnabled);
            if(0 == loopBreakFlag) {
                return;
            }
        }

        if (strings[30].equals(propertyName)) {
            exitCallTracing = StringUtils.getBoolean(propertyValue, exitCallTracing);
            log.info(strings[74] + exitCallTracing);
            if(0 == loopBreakFlag) {
                return;
            }
        }

        if (strings[58].equals(propertyName)) {
            collectStats = StringUtils.getBoolean(propertyValue, collectStats);
            log.info(strings[90] + collectStats);
            if(0 == loopBreakFlag) {
                return;
            }
        }

        if (strings[32].equals(propertyName) && StringUtils.isNotEmpty(propertyValue)) {
            maxErrorsPerInterval = StringUtils.getInt(propertyValue, maxErrorsPerInterval);
            log.info(strings[86] + Integer.toString(maxErrorsPerInterval));
            if(0 == loopBreakFlag) {
                return;
            }
        }
        if (strings[18].equals(propertyName) && StringUtils.isNotEmpty(propertyValue)) {
            maxSegmentsPerRequest = StringUtils.getInt(propertyValue, maxSegmentsPerRequest);
            log.info(strings[92] + Integer.toString(maxSegmentsPerRequest));
            if(0 == loopBreakFlag) {
                return;
            }
        }
        if (strings[53].equals(propertyName) && StringUtils.isNotEmpty(propertyValue)) {
            maxCallChainDepth = StringUtils.getInt(propertyValue, maxCallChainDepth);
            log.info(strings[81] + Integer.toString(maxCallChainDepth));
            if(0 == loopBreakFlag) {
                return;
            }
        }
        if (strings[56].equals(propertyName) && StringUtils.isNotEmpty(propertyValue)) {
            maxChainLength = StringUtils.getInt(propertyValue, maxChainLength);
            log.info(strings[98] + Integer.toString(maxChainLength));
            if(0 == loopBreakFlag) {
                return;
            }
        }
        if (strings[54].equals(propertyName) && StringUtils.isNotEmpty(propertyValue)) {
            maxRetries = StringUtils.getInt(propertyValue, maxRetries);
            log.info(strings[73] + Integer.toString(maxRetries));
            if(0 == loopBreakFlag) {
                return;
            }
        }
        // Last branch, so nothing follows it; the detail mode is also pushed into an existing info
        // provider.
        if (strings[66].equals(propertyName)) {
            detailMode = StringUtils.getBoolean(propertyValue, detailMode);
            log.info(strings[77] + detailMode);
            if (infoProvider != null) {
                infoProvider.setDetailMode(detailMode);
            }
        }
    }

    /**
     * Builds a fresh flag array with one slot per exit type and sets the slot at each parsed
     * name's ordinal. For example, two names that both parse give two true slots and all others
     * false. If any name fails to parse, the error is logged and the previous array stays in
     * place. A null or empty list publishes an all-false array.
     */
    private void updateExitPointFlags(String expElements) {
        int loopBreakFlag = loopBreakMode;
        try {
            String[] names = StringUtils.split(expElements);
            if (null != names && names.length > 0) {
                try {
                    boolean[] flags = new boolean[EnumUtils.enumConstantCount(TransactionExitPointType.class)];
                    for (String name : names) {
                        TransactionExitPointType type = EnumUtils.parseEnum(TransactionExitPointType.class, name);
                        flags[EnumUtils.enumOrdinal(type)] = true;
                        log.info(strings[3] + type + "");
                        // With a nonzero loopBreakMode only the first name is processed.
                        if(0 != loopBreakFlag) {
                            break;
                        }
                    }
                    exitPointEnabled = flags;
                    return;
                } catch (Exception e) {
                    log.error(strings[4] + e);
                    // With a nonzero loopBreakMode a parse error falls through and resets every
                    // flag to false.
                    if(0 == loopBreakFlag) {
                        return;
                    }
                }
            }
            exitPointEnabled = new boolean[EnumUtils.enumConstantCount(TransactionExitPointType.class)];
            log.info(strings[2]);
        }
        catch(Throwable t){
            log.error(strings[0] + expElements + strings[1], t);
        }
    }

    /**
     * Delegates to MonitorConfigurator with this instance.
     */
    @Deprecated
    public void setMonitoringEnabled(boolean enabled) {
        MonitorConfigurator.setEnabled(this,enabled);
    }

    public static String getVendorId() {
        return transactionMonitor.getConfigChannel().getVendorID();
    }

    /**
     * Agent events take the same path as onAgentConfigChanged.
     */
    @Override
    public void handle(AgentEvent event) {
        onAgentConfigChanged(event);
    }

    /**
     * The configurator and the current demarcator see the event first. Then the observable is
     * marked changed and notifies observers added through addConfigObserver, passing the event
     * along.
     */
    public void onAgentConfigChanged(AgentEvent event) {
        configurator.onAgentConfigChanged(event);
        demarcator.onAgentConfigChanged(event);
        configObservable.markChanged();
        configObservable.notifyObservers(event);
    }

    public void applyTimestamps(ConfigRequest2 request) {
        applyLastModificationTimestamp(request);
    }

    public void loadConfiguration(ConfigRequest2 request) {
        onConfigurationResponse(request);
    }

    /**
     * An initial request sends -1 so the controller treats the agent as having no config yet.
     * Other requests send the last stored timestamp, which is also -1 before any response. With
     * loopBreakMode nonzero the stored timestamp overwrites the -1 even on the initial request.
     */
    public void applyLastModificationTimestamp(ConfigRequest2 request) {
        if (request.isInitialRequest()) {
            request.setLastModificationTimestamp(-1L);
            if(0 == loopBreakMode) {
                return;
            }
        }
        request.setLastModificationTimestamp(lastModificationTimestamp);
    }

    /**
     * Does nothing when the response has no ApplicationConfiguration. Otherwise it stores the
     * timestamp for the next request and applies the config through the kernel. The monitor mode
     * is recomputed only when the development instrumentation level actually changed. The cast
     * requires the monitor's config channel to be an AgentConfiguration.
     */
    public void onConfigurationResponse(ConfigRequest2 request) {
        ApplicationConfiguration appConfig = request.getApplicationConfiguration();
        if (null != appConfig) {
            this.lastModificationTimestamp = appConfig.getLastModificationTimestamp();
            AgentKernelLoader.getKernel().applyApplicationConfiguration(appConfig, this, log);
            boolean devInstrumentation = appConfig.getInstrumentationLevel() == InstrumentationLevel.DEVELOPMENT;
            if (devInstrumentation != developmentInstrumentation) {
                developmentInstrumentation = devInstrumentation;
                updateMonitorMode();
            }
            AgentConfiguration agentConfig = (AgentConfiguration) getTransactionMonitor().getConfigChannel();
            agentConfig.appendHostSuffix(request.getHostSuffix());
        }
    }

    public static boolean isCollectCallerInfo() {
        return collectCallerInfo;
    }

    public static String getAgentNameOverride() {
        return agentNameOverride;
    }

    public static boolean isTrackCorrelation() {
        return trackCorrelation;
    }

    /**
     * Inverts the stored flag: reporting is on unless the suppress property was set.
     */
    public static boolean isIdentifierReportingEnabled() {
        return !suppressIdentifiers;
    }

    /**
     * Turns development mode on if either source asks for it. For example, instrumentation level
     * not DEVELOPMENT with developmentMode true still gives true.
     */
    private void updateMonitorMode() {
        transactionMonitor.setDevelopmentMode(developmentInstrumentation || developmentMode);
    }

    /**
     * Forces development mode off without changing either flag, so the next updateMonitorMode call
     * recomputes it from both flags.
     */
    public static void disableMonitorMode() {
        transactionMonitor.setDevelopmentMode(false);
    }

    public static int getMaxTransactionsPerInterval() {
        return maxTransactionsPerInterval;
    }

    public static int getMaxSnapshotsPerInterval() {
        return maxSnapshotsPerInterval;
    }

    public static void addConfigObserver(Observer obs) {
        configObservable.addObserver(obs);
    }

    /**
     * Requires both the local setting and the channel's support. The channel is fetched once and
     * then kept for later calls.
     */
    public static boolean isCrossAppCorrelationEnabled() {
        if (configChannel == null) {
            configChannel = transactionMonitor.getConfigChannel();
        }
        return crossAppCorrelationEnabled && configChannel.isSupportCrossAppCorrelation();
    }
    public static boolean isCacheEnabled() { return cacheEnabled; }

    public static int getMaxErrorsPerInterval() {
        return maxErrorsPerInterval;
    }

    public static int getMaxSegmentsPerRequest() {
        return maxSegmentsPerRequest;
    }
    public static boolean isExitCallTracing(){return exitCallTracing;}

    public static int getMaxCallChainDepth() {
        return maxCallChainDepth;
    }

    public static int getMaxChainLength() {
        return maxChainLength;
    }

    public static int getMaxRetries() {
        return maxRetries;
    }

    public static Entry getRuleEngine() {
        return ruleEngine;
    }

    public static MonitorInfoProvider getInfoProvider() {
        return infoProvider;
    }

    /**
     * Works on a new char array, so the XOR below never alters the argument string. Only a
     * one-character input gets its single char XORed with 0x60 before decodeText runs.
     */
    private static char[] prepareText(String key){
        char[] chKey = key.toCharArray();
        /*
         * toCharArray() returns a new array each time
         */
        if(chKey.length == 1){
            chKey[0] ^= 0x60;
        }
        return chKey;
    }

    /**
     * XORs each char in place with one of five constants picked by its index mod 5, then builds
     * and interns a String. For example, index 7 gives 7 mod 5 = 2 and uses 0x3f. A one-char input
     * from prepareText ends up XORed with 0x60 and then 0x24.
     */
    private static String decodeText(char[] chKey){
        int len = chKey.length;
        for (int i = 0; i < len; ++i) {
            switch(i % 5) {
                case 0:
                    chKey[i] ^= 0x24;
                    break;
                case 1:
                    chKey[i] ^= 0x57;
                    break;
                case 2:
                    chKey[i] ^= 0x3f;
                    break;
                case 3:
                    chKey[i] ^= 0x42;
                    break;
                default:
                    chKey[i] ^= 0x60;

            }
        }
        // Interning makes identical decoded texts share one instance across the strings table.
        return new String(chKey).intern();
    }

}
