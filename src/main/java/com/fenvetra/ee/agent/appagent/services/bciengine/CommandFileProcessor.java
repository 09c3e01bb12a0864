package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernelLoader;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernelSpi;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentStopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngineContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BootstrapStatistics;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.ClassDescriptorCache;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallbackInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassCandidate;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationLookup;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorState;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformRule;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxBeanRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionClassScanner;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorXmlStore;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentLogFile;
import com.fenvetra.ee.agent.util.BatchCounter;
import com.fenvetra.ee.agent.util.ConcurrentStringMap;
import com.fenvetra.ee.agent.util.FileAgentLogger;
import com.fenvetra.ee.agent.util.LogThrottle;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.agent.util.ThreadLocalStore;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.ConfigPropertySet;
import com.fenvetra.ee.util.PropertyUtil;
import com.fenvetra.ee.util.collections.bounded.BoundedMapPolicy;
import com.fenvetra.ee.util.javaspecific.CounterState;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.ee.util.spi.EventContext;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class CommandFileProcessor implements InstrumentationService, BciEngineContext, BciEngineService, ServicePropertyListener {
    static final Logger log;
    private static final AgentLogger logAdapter;

    private AgentLogger logger;
    private static final String logFileName;
    private static final int defaultBackupCount = 4;
    private static final int defaultLogCount = 5;

    private static final long defaultTimeoutMillis = 5 * 1000;
    private static final String bciConfigKey;

    private static final String bciConfigKey2;
    private static final String includePropertyPrefix;
    private static final String transformClassesKey;
    private static final String excludePropertyPrefix;
    private static final String debugConfigKey;
    private static final String traceConfigKey;
    private static final Class<?>[] startupClasses;
    private AgentContext interceptorRegistry;
    private AgentCounters transformer;
    private Instrumentation instrumentation;
    private ConfigData serviceConfig;
    private AgentKernelSpi agentContext;
    private InstrumentationFacade bciTransformManager;
    private ConfigPropertySet configProperties = null;
    private TransactionClassScanner transactionMonitor = null;
    private final TransactionMonitorXmlStore transactionStore = new TransactionMonitorXmlStore();
    private boolean disabledByDefault = true;
    private boolean skipFlag = true;
    private boolean requiredFlag = true;
    private int traceDepth = 5;
    private long logMaxBytes = 20 * 1024 * 1024; // max size
    private long logRotateBytes = 5248000L; // rotate size
    private int logBackupCount = defaultLogCount;  // max number of log files
    private AgentLogFile logFile = null;
    private LogThrottle throttle;
    private static final int defaultRetries = 5;
    private static final int defaultTimeoutSeconds = 120;
    private static final int defaultPollSeconds = 15;
    private volatile EventContext timedExecutor;
    private volatile int ttlSeconds = defaultTimeoutSeconds;
    private volatile int warmupSeconds = defaultPollSeconds;
    private volatile int threadCount = defaultRetries;
    private volatile int maxQueueSize = 25;
    private StringMatch[] includeMatches;
    private StringMatch[] excludeMatches;
    private volatile boolean passiveMode;
    private volatile boolean startInterceptors;
    private volatile boolean skipTraceInfo;
    private volatile Set<String> excludedClassNames;
    private volatile boolean transformationEnabled;
    private volatile ScheduledTask scheduledTask;
    private volatile int activeTransformCount;
    private volatile AgentRuntimeSettings transformationService;
    private volatile boolean detailCollection;
    private final Counter counter = new CounterState();
    private volatile long timeoutMillis = defaultTimeoutMillis;
    private static final AgentKernel agentKernel;
    private volatile ServiceInterceptor classLoaderFilter;
    private volatile boolean propertyChecked;
    private volatile boolean propertyPresent;
    private volatile boolean debugEnabled;
    private static final String debugPropertyName;
    private Set<String> registeredClassNames;
    private volatile Set<String> classLoaderNames;
    private volatile ConcurrentHashMap<String, BatchCounter> failureCounts;
    private static final int maxFailures = 5;
    private volatile BootstrapClassCache contextService;
    private BCIEngineInfoProvider infoProvider;
    private final ThreadLocalStore<Boolean> tracingThreadFlag = new ThreadLocalStore<Boolean>();
    private static final Boolean TRUE_VALUE = Boolean.TRUE;
    private static final Boolean FALSE_VALUE = Boolean.FALSE;
    private String traceClassNames;
    private volatile long warmupDeadline;
    private final boolean skipBootstrapLoaders = JavaAgent.shouldSkipBootstrap();
    private volatile Set<String> includedClassNames;
    private volatile AgentHelper helper;
    private volatile Set<String> excludedPackages;
    private static final String[] strings;

    static {
        String[] values = new String[67];
        debugConfigKey = decode(charsOf(""));
        excludePropertyPrefix = decode(charsOf(""));
        transformClassesKey = decode(charsOf(""));
        debugPropertyName = decode(charsOf(""));
        traceConfigKey = decode(charsOf(""));
        includePropertyPrefix = decode(charsOf(""));
        bciConfigKey = decode(charsOf(""));
        logFileName = decode(charsOf(""));
        bciConfigKey2 = decode(charsOf(""));
        values[0] = decode(charsOf(""));
        values[1] = decode(charsOf(""));
        values[2] = decode(charsOf(""));
        values[3] = decode(charsOf(""));
        values[4] = decode(charsOf(""));
        values[5] = decode(charsOf(""));
        values[6] = decode(charsOf(""));
        values[7] = decode(charsOf(""));
        values[8] = decode(charsOf(""));
        values[9] = decode(charsOf(""));
        values[10] = decode(charsOf(""));
        values[11] = decode(charsOf(""));
        values[12] = decode(charsOf(""));
        values[13] = decode(charsOf(""));
        values[14] = decode(charsOf(""));
        values[15] = decode(charsOf(""));
        values[16] = decode(charsOf(""));
        values[17] = decode(charsOf(""));
        values[18] = decode(charsOf(""));
        values[19] = decode(charsOf(""));
        values[20] = decode(charsOf(""));
        values[21] = decode(charsOf(""));
        values[22] = decode(charsOf(""));
        values[23] = decode(charsOf(""));
        values[24] = decode(charsOf(""));
        values[25] = decode(charsOf(""));
        values[26] = decode(charsOf(""));
        values[27] = decode(charsOf(""));
        values[28] = decode(charsOf(""));
        values[29] = decode(charsOf(""));
        values[30] = decode(charsOf(""));
        values[31] = decode(charsOf(""));
        values[32] = decode(charsOf(""));
        values[33] = decode(charsOf(""));
        values[34] = decode(charsOf(""));
        values[35] = decode(charsOf(""));
        values[36] = decode(charsOf(""));
        values[37] = decode(charsOf(""));
        values[38] = decode(charsOf(""));
        values[39] = decode(charsOf(""));
        values[40] = decode(charsOf(""));
        values[41] = decode(charsOf(""));
        values[42] = decode(charsOf(""));
        values[43] = decode(charsOf(""));
        values[44] = decode(charsOf(""));
        values[45] = decode(charsOf(""));
        values[46] = decode(charsOf(""));
        values[47] = decode(charsOf(""));
        values[48] = decode(charsOf(""));
        values[49] = decode(charsOf(""));
        values[50] = decode(charsOf(""));
        values[51] = decode(charsOf(""));
        values[52] = decode(charsOf(""));
        values[53] = decode(charsOf(""));
        values[54] = decode(charsOf(""));
        values[55] = decode(charsOf(""));
        values[56] = decode(charsOf(""));
        values[57] = decode(charsOf(""));
        values[58] = decode(charsOf(""));
        values[59] = decode(charsOf(""));
        values[60] = decode(charsOf(""));
        values[61] = decode(charsOf(""));
        values[62] = decode(charsOf(""));
        values[63] = decode(charsOf(""));
        values[64] = decode(charsOf(""));
        values[65] = decode(charsOf(""));
        values[66] = decode(charsOf(""));
        strings = values;
        log = Logger.getLogger(decode(charsOf("")));
        logAdapter = new LoggerAdapter(log);
        startupClasses = new Class<?>[] {RetransformBootstrap.class};
        agentKernel = AgentKernel.getInstance();
    }

    public CommandFileProcessor() {
        this(AgentConfiguration.getScheduler());
    }

    public CommandFileProcessor(Scheduler scheduler) {
    }

    public String getName() {
        return strings[53];
    }

    @SuppressWarnings({"ForLoopReplaceableByForEach"})
    public boolean isClassIncluded(String path) {
        int guard = AbstractBciInterceptor.guard;
        boolean result = false;
        // path is internal form, convert to dotted form
        path = path.replace('/', '.');
        for (int i = 0, len = includeMatches.length; i < len; i++) {
            StringMatch match = includeMatches[i];
            if (match.matchString(path)) {
                result = true;
                if (guard == 0)
					break;
            }
            if (guard != 0)
				break;
        }
        if (result) {
            // factor in exclusions
            for (int i = 0, len = excludeMatches.length; i < len; i++) {
                StringMatch match = excludeMatches[i];
                if (match.matchString(path)) {
                    result = false;
                    if (guard == 0)
						break;
                }
                if (guard != 0)
					break;
            }
            if (result && log.isTraceEnabled()) {
                log.trace(strings[52] + path);
            }
        }
        return result;
    }

    public void setServiceContext(ServiceContext context) {
        agentContext = (AgentKernelSpi)context;
        instrumentation = agentContext.getInstrumentation();
        try {
            logFile = AgentKernelLoader.getKernel().openLogger(agentContext.getRuntimeContext().getLogsDir(),
                                                               logFileName);
            logFile.setMaxBackups(logBackupCount);
            logFile.setRotateSize(logRotateBytes);
            logFile.setMaxSize(logMaxBytes);
            logFile.init();
            logger = new FileAgentLogger(log, logFile);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        bciTransformManager = new InstrumentationFacade(agentContext, null, instrumentation, this);
        interceptorRegistry = new AgentContext(new FileLogSink(logFile), logFile);
        interceptorRegistry.setService(this);
        transactionMonitor = new TransactionClassScanner(instrumentation, this, transactionStore);
        transformer = InterceptorFactory2.create(interceptorRegistry, this);
        transformer.setRuntimeSettings(getTransformationService());
        transformer.setMonitor(transactionMonitor);
        throttle = new LogThrottle(2, 500, interceptorRegistry);
        logFile.setThrottle(throttle);
        initFilterPatterns();
    }

    private void initFilterPatterns() {
        int guard = AbstractBciInterceptor.guard;
        List<StringMatch> includes = new ArrayList<StringMatch>();
        List<StringMatch> excludes = new ArrayList<StringMatch>();
        Properties p = new Properties();
        p.putAll(System.getProperties());
        for (Map.Entry e : p.entrySet()) {
            String key = (String)e.getKey();
            String value = (String)e.getValue();
            if (key.startsWith(includePropertyPrefix) && value.length() >= 1) {
                boolean inc = true;
                if (value.startsWith("")) {
                    inc = false;
                    value = value.substring(1);
                }
                StringMatch match;
                build:
                {
                    if (value.equals("")) {
                        match = StringMatch.ALWAYS_MATCH;
                        if (guard == 0)
							break build;
                    }
                    if (value.length() >= 3 && value.startsWith("") && value.endsWith("")) {
                        match = new StringMatch(StringMatchType.CONTAINS, value.substring(1, value.length() - 1));
                        if (guard == 0)
							break build;
                    }
                    if (value.startsWith("")) {
                        match = new StringMatch(StringMatchType.ENDSWITH, value.substring(1));
                        if (guard == 0)
							break build;
                    }
                    if (value.endsWith("")) {
                        match = new StringMatch(StringMatchType.STARTSWITH, value.substring(0, value.length() - 1));
                        if (guard == 0)
							break build;
                    }
                    match = new StringMatch(StringMatchType.EQUALS, value);
                }
                if (inc) {
                    includes.add(match);
                    if (guard != 0) {
                        excludes.add(match);
                    }
                } else {
                    excludes.add(match);
                }
            }
            if (guard != 0)
				break;
        }
        // without explicit patterns, a system property may still turn on matching of every class
        if (includes.size() == 0 && excludes.size() == 0) {
            String alwaysInclude = p.getProperty(strings[6]);
            if (alwaysInclude != null && alwaysInclude.length() >= 3
                && alwaysInclude.substring(0, 3).equalsIgnoreCase(strings[5])) {
                includes.add(StringMatch.ALWAYS_MATCH);
            }
        }
        includeMatches = includes.toArray(new StringMatch[includes.size()]);
        excludeMatches = excludes.toArray(new StringMatch[excludes.size()]);
    }


    public void configure(ConfigData config) throws AgentConfigException {
        int guard = AbstractBciInterceptor.guard;
        serviceConfig = config;
        bciTransformManager.setConfig(config);
        configProperties = new ConfigPropertySet(config.getProperties());
        disabledByDefault = StringUtils.getBoolean(config.getProperties().get(strings[18]), true);
        skipFlag = StringUtils.getBoolean(config.getProperties().get(strings[24]), true);
        requiredFlag = StringUtils.getBoolean(config.getProperties().get(strings[23]), true);
        traceDepth = StringUtils.getInt(config.getProperties().get(strings[19]), defaultLogCount);
        timeoutMillis = StringUtils.getLong(config.getProperties().get(strings[21]), defaultTimeoutMillis);
        boolean enabled = StringUtils.getBoolean(config.getProperties().get(strings[15]), true);
        threadCount = StringUtils.getInt(config.getProperties().get(strings[25]), defaultRetries);
        ttlSeconds = StringUtils.getInt(config.getProperties().get(strings[10]), defaultTimeoutSeconds);
        warmupSeconds = StringUtils.getInt(config.getProperties().get(strings[17]), defaultPollSeconds);
        maxQueueSize = StringUtils.getInt(config.getProperties().get(strings[16]), 25);
        BaseMethodInterceptorDelegatorBoot.setUsePrivilegedAction(StringUtils.getBoolean(config.getProperties()
                                .get(strings[9]), false));
        JmxBeanRegistry jmxConfig = JmxBeanRegistry.getInstance();
        jmxConfig.update(StringUtils.defaultIfEmpty(config.getProperties().get(strings[11]),
                                                    jmxConfig.getDefaultDomain()));
        jmxConfig.update(StringUtils.defaultIfEmpty(config.getProperties().get(strings[20]),
                                                    jmxConfig.getDefaultPattern()));
        failureCounts = new ConcurrentStringMap<String, BatchCounter>(500,
                                                              BoundedMapPolicy.DEFAULT_POLICY);
        boolean disableTransformer = StringUtils.getBoolean(config.getProperties()
                                .get(strings[14]), false);
        if (!disableTransformer) {
            AbstractRuleSync.setDefaultEngine(this);
            bciTransformManager.registerTransformer(transformer);
            if (guard != 0) {
                AFastMethodInterceptor.fastEnabled = !AFastMethodInterceptor.fastEnabled;
                log.info(strings[8]);
            }
        } else {
            log.info(strings[8]);
        }
        if (config.getInterceptorList() != null) {
            interceptorRegistry.setNames(config.getInterceptorList());
        }
        AgentKernelLoader.getKernel().attach(interceptorRegistry,
                                             configProperties.getBoolean(strings[13], false, logAdapter));
        String incl = config.getProperties().get(strings[12]);
        if (incl != null) {
            includedClassNames = splitToSet(incl);
        }
        String excl = config.getProperties().get(strings[22]);
        if (excl != null) {
            excludedPackages = splitToSet(excl);
        }
        startInterceptors = StringUtils.getBoolean(PropertyUtil.getProperty(transformClassesKey), false);
        skipTraceInfo = StringUtils.getBoolean(PropertyUtil.getProperty(traceConfigKey), false);
        loadFromProperties(config.getProperties());
        debugEnabled = StringUtils.getBoolean(PropertyUtil.getProperty(debugConfigKey), false);
        setTransformationEnabled(enabled);
    }

    private Set<String> splitToSet(String str) {
        int guard = AbstractBciInterceptor.guard;
        Set<String> result = null;
        String[] array = str.split("");
        if (array.length > 0) {
            result = new HashSet<String>(array.length);
            for (String pack : array) {
                result.add(pack);
                if (guard != 0)
					break;
            }
        }
        return result;
    }

    public void start() throws AgentStartException {
        int guard = AbstractBciInterceptor.guard;
        InterceptionStatsReporter.initialize(agentContext, serviceConfig);
        // listen for changes of these configuration properties
        String[] keys = {
            strings[18], strings[24], strings[14], strings[13], strings[29],
            strings[32], strings[19], strings[23], strings[11], strings[20],
            strings[37], strings[9], strings[34], strings[15], strings[25],
            strings[10], strings[21], bciConfigKey, strings[31], strings[12]
        };
        agentContext.getRuntimeContext().getConfigManager().registerConfigPropertyChangeListener(getName(), keys,
                                                                                                 this);
        // the transaction monitor listens for its own properties
        String[] keyList = {
            strings[30], strings[35], strings[33]
        };
        agentContext.getRuntimeContext().getConfigManager().registerConfigPropertyChangeListener(getName(),
                                                                                                 keyList,
                                                                                                 transactionMonitor);
        if (transformationEnabled && isEnabled()) {
            ensureExecutor();
            new TransformTask();
            warmupDeadline = System.currentTimeMillis() + warmupSeconds * 1000L;
        }
        if (!startInterceptors) {
            if (!isInitialized()) {
                startDefaultListeners();
                if (guard == 0)
					return;
            }
            log.info(strings[28]);
            if (guard == 0)
				return;
        }
        log.info(strings[36]);
    }

    public void allServicesStarted() {
        int guard = AbstractBciInterceptor.guard;
        if (!skipTraceInfo) {
            infoProvider = new BCIEngineInfoProvider(this, log);
            infoProvider.setDetailCollection(detailCollection);
            if (!StringUtils.isEmpty(traceClassNames)) {
                String[] argType = traceClassNames.split("");
                for (String className : argType) {
                    infoProvider.traceFor(className);
                    if (guard != 0)
						break;
                }
            }
        }
        ClassInstrumentationBootstrap bootstrapper = new ClassInstrumentationBootstrap(this);
        bootstrapper.registerRules();
        bootstrapper.transformClasses();
        getContextService();
    }

    public void cleanUp() {
        new DeferredInitializer(this, serviceConfig, agentContext).execute();
        try {
            transactionMonitor.start(agentContext);
            transactionStore.initialize(agentContext);
        } catch (Exception e) {
            log.error(strings[1], e);
        }
    }

    public void stop() throws AgentStopException {
        throw new UnsupportedOperationException("");
    }

    public InstrumentationLookup getLookup() {
        return interceptorRegistry;
    }

    public ClassFileTransformer getTransformer() {
        return transformer;
    }

    /**
     * Looks up the class file of the given class as a resource and reads its bytes.
     *
     * @param clazz    the class whose class file is read
     * @param inst     not used
     * @throws IOException                   read error
     * @throws ClassNotFoundException        declared for callers
     * @throws UnmodifiableClassException    declared for callers
     */
    public void reloadClass(Class<?> clazz, Instrumentation inst) throws IOException, ClassNotFoundException,
                                                                        UnmodifiableClassException {
        String path = ClassNameUtil.getInstance().toResourcePath(clazz);
        String rpath = path + strings[66];
        InputStream stream = clazz.getClassLoader().getResourceAsStream(rpath);
        readAllBytes(stream);
    }

    public boolean retransformLoadedClasses() {
        int guard = AbstractBciInterceptor.guard;
        if (bciTransformManager.isAvailable()) {
            Class<?>[] classes = instrumentation.getAllLoadedClasses();
            for (Class clazz : classes) {
                String className = clazz.getName();
                String slashName = className.replace('.', '/');
                if (!transactionMonitor.isClassLoaderEligible(clazz, slashName) || guard != 0) {
                    try {
                        if (shouldTransformClass(clazz)) {
                            retransformClassesWithFilter(null, new Class[] {clazz});
                        }
                    } catch (Throwable e) {
                        // some classes can't be retransformed
                        e.printStackTrace();
                    }
                }
                if (guard != 0)
					break;
            }
            return true;
        } else {
            return false;
        }
    }

    private boolean shouldTransformClass(Class clazz) {
        int guard = AbstractBciInterceptor.guard;
        InstrumentationLookup lookup = getLookup();
        for (InterceptorBinding binding : lookup.getBindings()) {
            TransformRule rule = binding.getRule();
            if (rule.getScope() instanceof CallbackInterceptor) {
                continue;
            }
            if (rule.getOrigin() instanceof InterceptorState && guard == 0) {
                continue;
            }
            ClassContext classContext = new ClassContext(clazz.getClassLoader(), clazz.getName());
            ClassContext2 context2 = new ClassContext2(clazz, isClassIncluded(clazz.getName()));
            if (rule.getScope().matches(classContext, context2)) {
                for (Method m : clazz.getDeclaredMethods()) {
                    if (rule.getFilter().matches(new ClassCandidate(m))) {
                        return true;
                    }
                    if (guard != 0)
						break;
                }
                if (applyRules(classContext, context2, clazz, rule, binding)) {
                    return true;
                }
            }
            if (guard != 0)
				break;
        }
        return false;
    }

    private boolean applyRules(ClassContext classContext, ClassContext2 context2, Class clazz, TransformRule rule,
                               InterceptorBinding binding) {
        boolean success = false;
        int guard = AbstractBciInterceptor.guard;
        if (rule.getScope().matchesDeep(classContext, context2)) {
            for (Method m : clazz.getDeclaredMethods()) {
                if (rule.getFilter().matches(new ClassCandidate(m))) {
                    MethodMatcher matcher = new MethodMatcher(clazz.getName(), rule.getFilter());
                    InterceptorBinding newBinding = new InterceptorBinding(matcher, binding.getInterceptorClass());
                    ClassMatchRule2 matchRule = transactionMonitor.addClassRule(clazz.getName(),
                                                                                m.getName(),
                                                                                m.getParameterTypes(),
                                                                                binding.getInterceptorClass().getName());
                    newBinding.setOrigin(binding.getOrigin());
                    matchRule.setOrigin(binding.getOrigin());
                    success = true;
                }
                if (guard != 0)
					break;
            }
        }
        return success;
    }

    public boolean retransformClasses(Class<?>... classes)
        throws BciEngineException2 {
        return retransformClassesWithFilter(null, classes);
    }

    public boolean retransformClassesWithFilter(RetransformRequest interceptorFilters,
                                                Class<?>...classes)
        throws BciEngineException2 {
        return bciTransformManager.retransformClasses(interceptorFilters, classes);
    }

    public boolean retransformClassesByName(String... names)
        throws BciEngineException2 {
        return retransformClassesByNameWithFilter(null, names);
    }

    public boolean retransformClassesByNameWithFilter(RetransformRequest interceptorFilters,
                                                      String... names)
        throws BciEngineException2 {
        return bciTransformManager.retransformClassNames(interceptorFilters,
                                                         names);
    }

    public boolean applyRuleSets(Set<InterceptorBinding> addRules,
            Set<InterceptorBinding> removeRules,
            boolean isRegister) throws BciEngineException2 {
        return applyRuleSetsWithFilter(null, addRules, removeRules, isRegister);
    }

    public boolean applyRuleSetsWithFilter(RetransformRequest interceptorFilters,
            Set<InterceptorBinding> addRules,
            Set<InterceptorBinding> removeRules,
            boolean isRegister)
        throws BciEngineException2 {
        return bciTransformManager.retransformClassSets(interceptorFilters,
            addRules,
            removeRules,
            isRegister);
    }

    private byte[] readAllBytes(InputStream inst) throws IOException {
        int guard = AbstractBciInterceptor.guard;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        byte[] b = new byte[1024];
        int numRead = inst.read(b);
        while (numRead > 0) {
            baos.write(b, 0, numRead);
            numRead = inst.read(b);
            if (guard != 0)
				break;
        }
        return baos.toByteArray();
    }

    /**
     * Update internal configuration values based upon key
     * @param name    name of the config call parameter
     * @param value   new value associated with config call parameter
     */
    public void servicePropertyChanged(String accountName, String name, String value) {
        int guard = AbstractBciInterceptor.guard;
        log.info(strings[55] + name + strings[56] + value);
        if (name.equals(strings[14])) {
            boolean disabled = StringUtils.getBoolean(value, false);
            if (instrumentation != null && transformer != null) {
                if (disabled) {
                    instrumentation.removeTransformer(transformer);
                    log.info(strings[60]);
                    if (guard != 0) {
                        instrumentation.removeTransformer(transformer);
                        instrumentation.addTransformer(transformer);
                        log.info(strings[62]);
                    }
                } else {
                    instrumentation.removeTransformer(transformer);
                    instrumentation.addTransformer(transformer);
                    log.info(strings[62]);
                }
            }
            if (guard == 0)
				return;
        }

        if (name.equals(strings[13])) {
            boolean debug = StringUtils.getBoolean(value, false);
            interceptorRegistry.setDebugMode(debug);
            if (guard == 0)
				return;
        }

        if (name.equals(strings[18])) {
            disabledByDefault = StringUtils.getBoolean(value, disabledByDefault);
            if (guard == 0)
				return;
        }

        if (name.equals(strings[24])) {
            skipFlag = StringUtils.getBoolean(value, skipFlag);
            if (guard == 0)
				return;
        }

        if (name.equals(strings[23])) {
            requiredFlag = StringUtils.getBoolean(value, true);
            if (guard == 0)
				return;
        }

        if (name.equals(strings[19])) {
            traceDepth = StringUtils.getInt(value, defaultLogCount);
            if (guard == 0)
				return;
        }

        if (name.equals(strings[29])) {
            interceptorRegistry.setNames(StringUtils.splitToList(value));
            if (guard == 0)
				return;
        }

        if (name.equals(strings[37])) {
            String[] classNames = interceptorRegistry.resolveNames(StringUtils.splitToList(value));
            if (classNames != null && classNames.length > 0) {
                log.info(strings[59] + StringUtils.join(classNames, strings[58]) +
                         "");
                try {
                    retransformClassesByNameWithFilter(null, classNames);
                } catch (BciEngineException2 bce) {
                    bce.log(log, getClass().getSimpleName() + strings[57]);
                }
            }
            if (guard == 0)
				return;
        }

        if (name.equals(strings[63])) {
            boolean enabled = StringUtils.getBoolean(value, true);
            if (!enabled) {
                throttle.setEnabled(true);
                if (guard != 0) {
                    throttle.setEnabled(false);
                }
            } else {
                throttle.setEnabled(false);
            }
            if (guard == 0)
				return;
        }

        if (name.equals(strings[11])) {
            JmxBeanRegistry jmxConfig = JmxBeanRegistry.getInstance();
            jmxConfig.update(StringUtils.defaultIfEmpty(value, jmxConfig.getDefaultDomain()));
            if (guard == 0)
				return;
        }

        if (name.equals(strings[20])) {
            JmxBeanRegistry jmxConfig = JmxBeanRegistry.getInstance();
            jmxConfig.update(StringUtils.defaultIfEmpty(value, jmxConfig.getDefaultPattern()));
            if (guard == 0)
				return;
        }

        if (name.equals(strings[9])) {
            BaseMethodInterceptorDelegatorBoot.setUsePrivilegedAction(StringUtils.getBoolean(value, false));
            if (guard == 0)
				return;
        }

        if (name.equals(strings[32])) {
            try {
                String[] args = value.split("");
                if (args.length >= 1) {
                    logMaxBytes = Integer.parseInt(args[0].trim()) * 1024 * 1024;
                }
                if (args.length >= 2) {
                    logRotateBytes = Integer.parseInt(args[1].trim()) * 1024 * 1024;
                }
                if (args.length >= 3) {
                    logBackupCount = Integer.parseInt(args[2].trim());
                }
                logFile.setMaxSize(logMaxBytes);
                logFile.setRotateSize(logRotateBytes);
                logFile.setMaxBackups(logBackupCount);
                return;
            } catch (NumberFormatException e) {
                log.error(strings[61] + e.getMessage() + "");
                // defaults
                logMaxBytes = 20 * 1024 * 1024; // max size
                logBackupCount = defaultLogCount;
                logRotateBytes = 5242880L; // rotate size
                if (guard == 0)
					return;
            }
        }

        if (name.equals(strings[34])) {
            passiveMode = StringUtils.getBoolean(value, passiveMode);
            if (guard == 0)
				return;
        }

        if (name.equals(strings[15])) {
            setTransformationEnabled(StringUtils.getBoolean(value, transformationEnabled));
            if (guard == 0)
				return;
        }

        if (name.equals(strings[25])) {
            threadCount = StringUtils.getInt(value, threadCount);
            if (guard == 0)
				return;
        }

        if (name.equals(strings[16])) {
            maxQueueSize = StringUtils.getInt(value, maxQueueSize);
            if (guard == 0)
				return;
        }

        if (name.equals(strings[21])) {
            timeoutMillis = StringUtils.getLong(value, timeoutMillis);
            if (guard == 0)
				return;
        }

        if (name.equals(strings[10])) {
            ttlSeconds = StringUtils.getInt(value, ttlSeconds);
            if (guard == 0)
				return;
        }

        if (name.equals(strings[17])) {
            warmupSeconds = StringUtils.getInt(value, warmupSeconds);
            if (guard == 0)
				return;
        }

        if (name.startsWith(strings[43])) {
            addClassLoaderName(value);
            if (guard == 0)
				return;
        }

        if (name.equals(strings[31])) {
            detailCollection = StringUtils.getBoolean(value, detailCollection);
            if (infoProvider == null)
				return;
            infoProvider.setDetailCollection(detailCollection);
            if (guard == 0)
				return;
        }

        if (name.equals(strings[12])) {
            includedClassNames = splitToSet(value);
            if (guard == 0)
				return;
        }

        if (name.equals(strings[22])) {
            excludedPackages = splitToSet(value);
        }
    }

    public boolean isDisabledByDefault() {
        return !disabledByDefault;
    }

    public boolean isSkipped() {
        return !skipFlag;
    }

    public boolean isDisabledByProperty() {
        return !configProperties.getBoolean(strings[50], false, logAdapter);
    }

    public boolean isTraceDisabled() {
        return !configProperties.getBoolean(strings[54], false, logAdapter);
    }

    public boolean isRequired() {
        return requiredFlag;
    }

    public int getTraceDepth() {
        return traceDepth;
    }

    public void fillLoadedClasses(Map<String, Class> classes) {
        int guard = AbstractBciInterceptor.guard;
        Class<?>[] all = instrumentation.getAllLoadedClasses();
        for (Class clazz : all) {
            if (classes.containsKey(clazz.getName())) {
                classes.put(clazz.getName(), clazz);
            }
            if (guard != 0)
				break;
        }
    }

    public Instrumentation getInstrumentation() {
        return instrumentation;
    }

    // returns the loaded classes whose name equals the supplied class name
    public Set<Class> findLoadedClasses(String className) {
        int guard = AbstractBciInterceptor.guard;
        Set<Class> result = new HashSet<Class>();
        Class<?>[] all = instrumentation.getAllLoadedClasses();
        for (Class clazz : all) {
            if (className.equals(clazz.getName())) {
                result.add(clazz);
            }
            if (guard != 0)
				break;
        }
        return result;
    }

    public AgentLogFile getLogFile() {
        return logFile;
    }

    public void hotDisable() {
        com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot.disable();
    }

    public void hotEnable() {
        com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot.enable();
    }

    public TransactionClassScanner getTransactionMonitor() {
        return transactionMonitor;
    }

    public TransactionMonitorXmlStore getTransactionStore() {
        return transactionStore;
    }

    public boolean isInitialized() {
        return bciTransformManager.isAvailable();
    }

    public AgentKernelSpi getAgentContext() {
        return agentContext;
    }

    public boolean isPassiveMode() {
        return passiveMode;
    }

    public boolean isClassLoaderInstrumented(Class<?> clazz) {
        boolean instrumented = false;
        ClassLoader loader = clazz.getClassLoader();
        getClassLoaderFilter();
        if (loader != null) {
            instrumented = classLoaderFilter != null && isDebugPropertySet() &&
                ExcludedClassChecker.isExcluded(loader.getClass()) && classLoaderFilter.accepts(loader);
        }
        return instrumented;
    }

    public ServiceInterceptor getClassLoaderFilter() {
        ServiceInterceptor filter = classLoaderFilter;
        if (filter == null) {
            synchronized (this) {
                if (classLoaderFilter == null) {
                    classLoaderFilter = InterceptorFactory2.create(this);
                }
                filter = classLoaderFilter;
            }
        }
        return filter;
    }

    private void startDefaultListeners() {
        int guard = AbstractBciInterceptor.guard;
        for (Class<?> clazz : startupClasses) {
            try {
                ServiceBootstrap bootstrap = (ServiceBootstrap)clazz.newInstance();
                bootstrap.configure(serviceConfig);
                bootstrap.attach(this);
                log.info(strings[3] + bootstrap + strings[4]);
            } catch (Exception e) {
                log.error(strings[2] + clazz, e);
            }
            if (guard != 0)
				break;
        }
    }

    public void registerRules(Class<?> clazz, List<InterceptorBinding[]> rules) {
        interceptorRegistry.registerRules(clazz, rules);
    }

    public boolean isExcludedClass(String className) {
        int guard = AbstractBciInterceptor.guard;
        if (excludedClassNames == null) {
            Set<String> exclusions = new HashSet<String>();
            Properties p = new Properties();
            p.putAll(PropertyUtil.getAllProperties());
            for (Map.Entry entry : p.entrySet()) {
                String key = (String)entry.getKey();
                if (key.startsWith(excludePropertyPrefix)) {
                    String value = (String)entry.getValue();
                    exclusions.add(value);
                }
                if (guard != 0)
					break;
            }
            excludedClassNames = exclusions;
        }
        return excludedClassNames.size() > 0 ?
               excludedClassNames.contains(className.replace('/', '.')) : false;
    }

    /**
     * Delegates the transformation to the transformer. While a timed executor is in use the
     * transformation runs as a task on it; when the queue is full, the task times out or bootstrap
     * classes are skipped, the class is handed to the fallback path and null is returned.
     *
     * @param transformer              the transformer
     * @param loader                   the class loader for this class
     * @param className                the class name for this class
     * @param classBeingRedefined      the class being redefined, or null
     * @param classfileBuffer          the raw class bytes
     * @return the transformed bytes, or null
     */
    public byte[] transform(AgentCounters transformer,
                            ClassLoader loader, String className,
                            Class<?> classBeingRedefined,
                            byte[] classfileBuffer) {
        byte[] result = null;
        try {
            EventContext context = null;
            if (loader == null || System.currentTimeMillis() < warmupDeadline) {
                context = acquireExecutor();
            }
            if (context != null && counter.getCount() >= maxQueueSize) {
                releaseTimedExecutor(context);
                String msg = String.format(strings[65],
                                           className, maxQueueSize);
                if (infoProvider != null) {
                    infoProvider.incrementNumTimedOutTransformations(1);
                }
                logger.warn(msg);
                fallbackTransform(className, classfileBuffer, loader);
                return null;
            }
            if (skipBootstrapLoaders &&
                !AgentKernel.getInstance().isBootstrapOnly() &&
                context != null &&
                loader == null &&
                classBeingRedefined == null &&
                isInitialized()) {
                releaseTimedExecutor(context);
                fallbackTransform(className, classfileBuffer, loader);
                return null;
            }
            if (context != null) {
                try {
                    result = transformWithTimeout(transformer, loader,
                                                  className,
                                                  classBeingRedefined,
                                                  classfileBuffer, context);
                } finally {
                    releaseTimedExecutor(context);
                }
            } else {
                result = transformer.transform(loader, className, classBeingRedefined, classfileBuffer);
                // success, forget earlier failures
                failureCounts.remove(className);
            }
        } catch (Throwable e) {
            String errMsg = String.format(strings[64],
                                          e, className);
            logger.warn(errMsg, e);
        }
        return result;
    }

    private byte[] transformWithTimeout(AgentCounters transformer,
                                        ClassLoader loader, String className,
                                        Class<?> classBeingRedefined,
                                        byte[] classfileBuffer,
                                        EventContext context)
        throws InterruptedException {
        byte[] transformResult = null;
        CountDownLatch latch = new CountDownLatch(1);
        counter.reset();
        TransformTask task = new TransformTask(transformer, loader,
                                               className, classBeingRedefined,
                                               classfileBuffer,
                                               latch, log, logFile, counter, this);
        if (log.isTraceEnabled()) {
            log.trace(String.format(strings[41], task));
        }
        context.submit(task, 0, AgentTimeUnit.MILLISECONDS);
        if (latch.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
            transformResult = task.getResult();
            // success, forget earlier failures
            failureCounts.remove(className);
            if (log.isTraceEnabled()) {
                String detail = transformResult == null ? strings[40] : strings[39];
                log.trace(String.format(strings[42], task, detail));
            }
        } else {
            String taskMsg = String.format(strings[38],
                                           className,
                                           task, (timeoutMillis / 1000));
            logger.warn(taskMsg);
            if (infoProvider != null) {
                infoProvider.incrementNumTimedOutTransformations(1);
            }
            fallbackTransform(className, classfileBuffer, loader);
        }
        return transformResult;
    }

    private void fallbackTransform(String className,
                                   byte[] classfileBuffer,
                                   ClassLoader loader) {
        // only provide fallback if we are initialized
        if (isInitialized()) {
            if (!isTooManyFailures(className)) {
                getTransformationService()
                    .logTransform(className.replace('/', '.'),
                                  classfileBuffer,
                                  loader);
                logger.info(String.format(strings[26], className));
                if (AbstractBciInterceptor.guard == 0)
					return;
            }
            logger.warn(String.format(strings[27],
                                      className));
        }
    }

    private boolean isTooManyFailures(String className) {
        BatchCounter counter = failureCounts.get(className);
        if (counter == null) {
            counter = new BatchCounter(0);
            BatchCounter otherCounter = failureCounts.putIfAbsent(className,
                                                                  counter);
            if (otherCounter != null) {
                counter = otherCounter;
            }
        }
        if (counter.getCount() > maxFailures) {
            return true;
        }
        return false;
    }

    private EventContext acquireExecutor() {
        EventContext result = null;
        if (!agentKernel.isBootstrapOnly() && transformationEnabled &&
            isEnabled()) {
            synchronized (this) {
                if (transformationEnabled) {
                    ensureExecutor();
                    activeTransformCount++;
                    result = timedExecutor;
                }
            }
        }
        return result;
    }

    private synchronized EventContext ensureExecutor() {
        if (timedExecutor == null) {
            AgentConfiguration.configureExecutor(threadCount, logAdapter);
            timedExecutor = AgentConfiguration.getEventContext();
            if (ttlSeconds > 0) {
                scheduleSweep();
            }
            activeTransformCount = 0;
            if (log.isDebugEnabled()) {
                log.debug(String.format(strings[0],
                                        timedExecutor,
                                        threadCount));
            }
        }
        return timedExecutor;
    }

    private synchronized void releaseTimedExecutor(EventContext context) {
        if (timedExecutor == context &&
            --activeTransformCount == 0) {
            if (log.isTraceEnabled()) {
                log.trace(strings[7]);
            }
            notify();
        }
    }

    /**
     * Schedules the periodic task that runs every ttlSeconds.
     */
    private synchronized void scheduleSweep() {
        scheduledTask = AgentConfiguration.getScheduler().
            schedule(new MBeanManager(this), ttlSeconds,
                     AgentTimeUnit.SECONDS);
    }

    synchronized void setTransformationEnabled(boolean enabled) {
        int guard = AbstractBciInterceptor.guard;
        if (transformationEnabled != enabled && isEnabled()) {
            transformationEnabled = enabled;
            if (!transformationEnabled) {
                try {
                    if (timedExecutor != null) {
                        while (activeTransformCount > 0) {
                            if (log.isDebugEnabled()) {
                                log.debug(String.
                                    format(strings[44],
                                           activeTransformCount));
                            }
                            wait();
                            if (guard != 0)
								break;
                        }
                        AgentConfiguration.shutdownExecutor();
                        timedExecutor = null;
                        if (scheduledTask != null) {
                            scheduledTask.setEnabled(false);
                            scheduledTask = null;
                        }
                        if (log.isDebugEnabled()) {
                            log.debug(strings[49]);
                        }
                    }
                } catch (InterruptedException e) {
                    String msg = String.format(strings[45],
                                               e);
                    logFile.logError(msg);
                    log.error(msg, e);
                }
            }
        }
        // log new status
        log.info(String.format(strings[48],
                               transformationEnabled && isEnabled() ?
                               strings[46] : strings[47]));
    }

    /**
     * Checks the class loader of the specified class.
     *
     * @param clazz Class to check
     * @return false only if the debug property is set and the class loader filter rejects the loader
     */
    public boolean shouldTransformClassLoader(Class<?> clazz) {
        boolean allow = true;
        ClassLoader loader = clazz.getClassLoader();
        getClassLoaderFilter();
        if (loader != null && classLoaderFilter != null) {
            allow = !isDebugPropertySet() || !classLoaderFilter.rejects(loader);
        }
        return allow;
    }

    public boolean isDebugPropertySet() {
        if (!propertyChecked) {
            propertyPresent = System.getProperty(debugPropertyName) != null;
            if (propertyPresent) {
                log.info(strings[51]);
            }
            // check once
            propertyChecked = true;
        }
        return propertyPresent;
    }

    public boolean isExcludedLoader(ClassLoader loader) {
        boolean excluded = false;
        if (classLoaderNames != null && loader != null) {
            excluded = classLoaderNames.contains(loader.getClass().getName());
        }
        return excluded;
    }

    public boolean isEnabled() {
        return debugEnabled || !isDebugPropertySet();
    }

    public void setDebugMode(boolean isDebug) {
        interceptorRegistry.setDebugMode(isDebug);
    }

    public AgentRuntimeSettings getTransformationService() {
        if (transformationService == null) {
            createTransformationService();
        }
        return transformationService;
    }

    private synchronized AgentRuntimeSettings createTransformationService() {
        if (transformationService == null) {
            transformationService =
            InterceptorFactory2.create(instrumentation, transformer, getLogFile(), this);
        }
        return transformationService;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public void addIgnoredClass(String className) {
        if (registeredClassNames == null) {
            registeredClassNames = new HashSet<String>();
        }
        registeredClassNames.add(className.replace('.', '/'));
    }

    public boolean isIgnoredClass(String className) {
        boolean ignore = false;
        if (registeredClassNames != null) {
            ignore = registeredClassNames.contains(className.replace('.', '/'));
        }
        return ignore;
    }

    public BootstrapStatistics getInfoProvider() {
        return infoProvider;
    }

    public boolean isDetailCollection() {
        return detailCollection;
    }

    public boolean isTracing() {
        boolean enabled = false;
        if (infoProvider != null && infoProvider.isTracingEnabledForAnyClass()) {
            Boolean enabledFlag = tracingThreadFlag.get();
            enabled = enabledFlag != null ? enabledFlag : false;
        }
        return enabled;
    }

    public void enableTracing() {
        tracingThreadFlag.set(TRUE_VALUE);
    }

    public void disableTracing() {
        tracingThreadFlag.set(FALSE_VALUE);
    }

    private void loadFromProperties(Map<String, String> properties) {
        int guard = AbstractBciInterceptor.guard;
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (key.startsWith(strings[43])) {
                addClassLoaderName(value);
            }
            if (guard != 0)
				break;
        }
    }

    /**
     * @param name -- class name of a class loader checked by {@link #isExcludedLoader(ClassLoader)}
     */
    private void addClassLoaderName(String name) {
        if (classLoaderNames == null) {
            classLoaderNames = new HashSet<String>();
        }
        classLoaderNames.add(name);
    }

    public BootstrapClassCache getContextService() {
        BootstrapClassCache result = contextService;
        if (result == null) {
            synchronized (this) {
                if (contextService == null) {
                    contextService = new BootstrapClassCache(instrumentation, this);
                }
                result = contextService;
            }
        }
        return result;
    }

    public Set<String> getIncludedClassNames() {
        return includedClassNames;
    }

    public Set<String> getExcludedPackages() {
        return excludedPackages;
    }

    public AgentHelper getHelper() {
        if (helper == null) {
            synchronized (this) {
                if (helper == null) {
                    helper = new AgentHelper(this);
                }
            }
        }
        return helper;
    }

    // strings are kept in an xor-scrambled form and restored by these two steps
    public AgentContext getInstrumentationRules() {
        return interceptorRegistry;
    }

    public InstrumentationLookup getRules() {
        return interceptorRegistry;
    }

    public InstrumentationLookup getRuleRegistry() {
        return interceptorRegistry;
    }

    public InterceptorRegistry getInterceptorRegistry() {
        return interceptorRegistry;
    }

    public InstrumentationLookup getBindingRegistry() {
        return interceptorRegistry;
    }

    public InstrumentationLookup getRegistry() {
        return interceptorRegistry;
    }

    public InstrumentationLookup getMatchKeys() {
        return interceptorRegistry;
    }

    public InstrumentationLookup getBindings() {
        return interceptorRegistry;
    }

    public InstrumentationLookup getInstrumentationConfig() {
        return interceptorRegistry;
    }

    public InstrumentationLookup getMatcherLookup() {
        return interceptorRegistry;
    }

    public InstrumentationLookup getInterceptorLookup() {
        return interceptorRegistry;
    }

    public InstrumentationLookup getRuleSync() {
        return interceptorRegistry;
    }

    public InstrumentationContext getFilter() {
        return this;
    }

    public boolean matchesScope(String className, ClassLoader loader) {
        return isExcludedClass(className) || isExcludedLoader(loader);
    }

    public TransactionMonitorXmlStore getClassMatchNotifier() {
        return transactionStore;
    }

    public TransactionMonitorXmlStore getListenerRegistry() {
        return transactionStore;
    }

    public TransactionMonitorXmlStore getServiceChangeNotifier() {
        return transactionStore;
    }

    public Object getContext() {
        return interceptorRegistry;
    }

    public AgentLogger getLogger() {
        return logger;
    }

    public ClassFileTransformer getClassFileTransformer() {
        return transformer;
    }

    public BootstrapStatistics getStatistics() {
        return infoProvider;
    }

    public ClassLoader getAgentClassFinder() {
        return CommandFileProcessor.class.getClassLoader();
    }

    public BootstrapClassCache getClassLookup() {
        return getContextService();
    }

    public Object getClassDescriptorCache() {
        return ClassDescriptorCache.getInstance(this);
    }

    public ClassInfo getClassInfo(String className) {
        String dotted = className.replace('/', '.');
        for (Class<?> clazz : findLoadedClasses(dotted)) {
            return ClassInfo.fromClass(clazz);
        }
        return new ClassInfo(dotted, null);
    }

    public ClassInfo getClassMeta(String className) {
        return getClassInfo(className);
    }

    public Set<Class> getLoadedClasses(String className) {
        return findLoadedClasses(className);
    }

    public boolean isExcluded(Class<?> clazz) {
        return isExcludedClass(clazz.getName()) || isExcludedLoader(clazz.getClassLoader());
    }

    public void recordMatches(Class<?> clazz, List<InterceptorBinding[]> pairs) {
        registerRules(clazz, pairs);
    }

    public boolean needsClassDetails(String className) {
        return isClassIncluded(className)
                || interceptorRegistry.getInterceptorBindings(new ClassContext(null, className)).length > 0;
    }

    public void applyRuleChanges(Collection<InterceptorBinding> added, Collection<InterceptorBinding> removed,
                                 boolean enabled) {
        try {
            applyRuleSets(new HashSet<InterceptorBinding>(added), new HashSet<InterceptorBinding>(removed), enabled);
        } catch (BciEngineException2 e) {
            e.log(log, getName());
        }
    }

    public boolean applyClasses(String[] classNames) throws BciEngineException2 {
        return retransformClassesByName(classNames);
    }

    public boolean instrumentClasses(String[] classNames) throws BciEngineException2 {
        return retransformClassesByName(classNames);
    }

    public boolean reinstrument(String[] classNames) throws BciEngineException2 {
        return retransformClassesByName(classNames);
    }

    public boolean retransform(String[] classNames) throws BciEngineException2 {
        return retransformClassesByName(classNames);
    }

    public boolean retransformClasses(String[] classNames) throws BciEngineException2 {
        return retransformClassesByName(classNames);
    }

    public boolean reinstrumentClasses(String[] classNames) throws BciEngineException {
        try {
            return retransformClassesByName(classNames);
        } catch (BciEngineException2 e) {
            BciEngineException failure = new BciEngineException();
            failure.initCause(e);
            throw failure;
        }
    }

    public void activate() {
        setTransformationEnabled(true);
    }

    public boolean isActive() {
        return transformationEnabled && isEnabled();
    }

    public boolean isRunning() {
        return isInitialized();
    }

    public boolean isDeferredStart() {
        return !startInterceptors;
    }

    public boolean isDiscoveryOnly() {
        return passiveMode;
    }

    public boolean isDelegationEnabled() {
        return timedExecutor != null;
    }

    public boolean isRetransformAsync() {
        return timedExecutor != null;
    }

    public int getRetransformBatchSize() {
        return maxQueueSize;
    }

    public boolean isRetransformSupported() {
        return instrumentation != null && instrumentation.isRetransformClassesSupported();
    }

    public boolean isRetransformEnabled() {
        return bciTransformManager != null && bciTransformManager.isAvailable();
    }

    public boolean isLoaderCheckEnabled() {
        return isDebugPropertySet();
    }

    public boolean isLoaderReadinessCheckEnabled() {
        return isDebugPropertySet();
    }

    private static char[] charsOf(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= '#';
        }
        return chars;
    }

    private static String decode(char[] chars) {
        char[] array = chars;
        int len = array.length;
        for (int i = 0; i < len; i++) {
            char c = array[i];
            char key;
            switch (i % 5) {
                case 0:
                    key = 'I';
                    break;
                case 1:
                    key = '\u0002';
                    break;
                case 2:
                    key = '@';
                    break;
                case 3:
                    key = 'f';
                    break;
                default:
                    key = '#';
                    break;
            }
            array[i] = (char)(c ^ key);
        }
        return (new String(array)).intern();
    }
}
