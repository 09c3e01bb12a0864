/*
 * Runs the agent's JMX collection service. configure reads service properties and agent XML into
 * Config statics and filter lists, then registers for later property and XML changes. start builds
 * the app server handler (JmxMetricService) and the JVM metrics handler (JvmMetricsCollector),
 * gives each a periodic ConfigReloadTask, starts a MemoryUsageMonitor and a DelayedMBeanRegistrar,
 * and adds a TransientOperationRouter as a kernel listener. Property changes either set statics
 * directly or are forwarded to every handler, and are queued while hot-disabled.
 * setServiceContext, configure, start and allServicesStarted must run in that order, because each
 * reads fields set by the one before.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.AppAgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernelSpi;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentStopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigDataListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.JmxCollectorHook;
import com.fenvetra.ee.agent.appagent.kernel.spi.MBeanListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentEvent;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciServiceHook;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.AppServerLimits;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.AppServerNaming;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.CleanupTask;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.DelayedMBeanRegistrar;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxMetricService;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxRuleManager;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.XmlUtils;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernelHolder;
import com.fenvetra.ee.agent.appagent.services.LogTailService;
import com.fenvetra.ee.agent.appagent.services.MetricStreamSession;
import com.fenvetra.ee.agent.commonservices.AgentClock;
import com.fenvetra.ee.util.string.StringUtils4;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.ObjectName;

/**
 * JMX service. Dispatches configuration changes to the JmxHandlers it owns;
 * the main one is
 * @see com.fenvetra.ee.agent.appagent.services.jmxservice.JvmMetricsCollector
 */
public class JmxService extends AbstractJmxService implements ServicePropertyListener, MBeanListener {


    /**
     * Various handlers
     */
    private final List<JmxHandler> components = new CopyOnWriteArrayList<JmxHandler>();

    /**
     * Built from the string table in an instance initializer, which runs only after the static
     * block at the end of the class has filled the table.
     */
    private final Logger logger = Logger.getLogger(stringTable[0]);

    /**
     * Created only when Config.appServerEnabled is true at start time, so it can be null; every
     * cast to JmxMetricService depends on it existing.
     */
    private JmxHandler appServerComponent;

    /**
     * Created once in initKernelComponent and kept across stop/start cycles, so a hot enable does
     * not start a second monitor.
     */
    private MemoryUsageMonitor bootstrap;

    public static final String WEBSPHERE_VENDOR_NAME = "IBM Corporation";

    public static final String baseDir;
    public static final String configFilePath;
    private ServiceContext serviceContext;

    private Scheduler taskScheduler;

    /**
     * Handle for the JVM metrics collection task; stop cancels it, and start replaces it with a
     * new one.
     */
    private volatile ScheduledTask scheduledTask;

    /**
     * Stays null when the app server component is disabled, which is why stop checks it before
     * cancelling.
     */
    private volatile ScheduledTask secondaryTask;

    /**
     * Built from the kernel's logs directory in setServiceContext, and shared with
     * AgentConfiguration and the JVM metrics collector.
     */
    private CpuSink logsWriter;
    private Map<String, String> properties;

    private ConfigData configData;

    private volatile AgentContext agentServices;

    /**
     * Set by hotDisable and cleared by hotEnable; while it is true, servicePropertyChanged also
     * queues forwarded properties in pendingProperties.
     */
    private volatile boolean hotDisabled;

    /**
     * One-entry maps, in arrival order, that hotEnable replays to the handlers and then empties.
     */
    private final List<Map<String, String>> pendingProperties = Collections
            .synchronizedList(new ArrayList<Map<String, String>>());

    public static String agentHome;

    /**
     * These four statics are written only by servicePropertyChanged here; they are volatile so
     * readers on other threads see the latest value.
     */
    public static volatile String excludePattern = null;
    public static volatile String includePattern = null;

    public static volatile String tagPattern = null;

    public static volatile String nameFilter = null;

    // monitor for delayed app server agents
    private com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.DelayedMBeanRegistrar appServerMonitor;

    /**
     * Created in initAppServerMonitor and attached in allServicesStarted, so allServicesStarted
     * must not run before start.
     */
    private BciServiceHook serviceHook;
    /**
     * Built lazily by registerMBean with double-checked locking; volatile makes sure a thread that
     * sees the reference also sees a fully built object.
     */
    private volatile DeferredMBeanRegistrar mBeanRegistry;

    /**
     * The JVM metrics handler; getStatusProvider and initKernelComponent depend on it being
     * non-null.
     */
    private JmxHandler mainComponent;

    @Override
    public String getName() {
        return stringTable[33];
    }


    @Override
    public void setServiceContext(ServiceContext ctx) {
        // Must run before configure and start, since both reach the kernel, scheduler and logs
        // directory through this context.
        this.serviceContext = ctx;

        // The agent home comes from an instance call but goes into a static field, so the last
        // service context set wins for all readers.
        this.agentHome = serviceContext.getAgentHome();

        this.taskScheduler = ctx.getScheduler();

        this.logsWriter = new CpuSink(ctx.getKernel().getLogsDir());
        AgentConfiguration.setLogWriter(this.logsWriter);
    }

    @Override
    public void configure(ConfigData data) throws AgentConfigException {
        boolean flowFlag = Config.flowFlag;

        // Properties must be stored before handle and the startup methods run, because the Config
        // values below and the handlers built in start read this map.
        this.properties = data.getProperties();
        handle(data.getXmlConfig());
        this.configData = data;
        // A missing or unparsable value leaves JMX enabled (default true); the same pattern with
        // false or numeric defaults is used for the settings below.
        Config.jmxEnabled = StringUtils4.booleanValue(properties.get(stringTable[26]), true);

        Config.appServerEnabled = StringUtils4.booleanValue(properties.get(stringTable[37]), true);

        if (!Config.jmxEnabled) {
            logger.info(stringTable[41]);
        }

        // When the stringTable[18] property is present, its value sets the metric limit; otherwise
        // stringTable[30] is used; 80 is the default in both cases. Example: stringTable[18] holds
        // "120", so the limit is 120.
        String appRemoteProp = this.properties.get(stringTable[18]);
        if (appRemoteProp != null) {
            Config.metricLimit = StringUtils4.integerValue(appRemoteProp, 80);
            if (flowFlag) {
                AFastMethodInterceptor.flowToggle = !AFastMethodInterceptor.flowToggle;
                Config.metricLimit = StringUtils4.integerValue((this.properties.get(stringTable[30])), 80);
            }
        } else {
            Config.metricLimit = StringUtils4.integerValue((this.properties.get(stringTable[30])), 80);
        }

        // Default 60 seconds; startMainComponent uses this as both its period and, plus 5, its
        // first delay.
        Config.collectionInterval = StringUtils4.integerValue((this.properties.get(stringTable[40])), 60);

        Config.startupDelay = StringUtils4.integerValue((this.properties.get(stringTable[10])), 15);

        Config.extendedMode = StringUtils4.booleanValue((this.properties.get(stringTable[31])), false);

        Config.retryLimit = StringUtils4.integerValue(this.properties.get(stringTable[24]), 5);

        // Only these keys reach servicePropertyChanged; a key left out here never triggers a
        // runtime update, even if it has a branch there.
        String[] propertiesToListenFor = new String[] {stringTable[38], stringTable[39],
                stringTable[26],
                stringTable[31],
                stringTable[10],
                stringTable[42],
                stringTable[15],
                stringTable[13],
                stringTable[17],
                stringTable[16],
                stringTable[20],
                stringTable[19],
                stringTable[21],
                stringTable[12],
                stringTable[24],
                stringTable[9],
                stringTable[23],
                stringTable[11],
                stringTable[27], stringTable[14], stringTable[18], stringTable[30], stringTable[28]};

        // The listener is registered under the service name from stringTable[33], which getName
        // also returns.
        this.serviceContext.getKernel().getConfigManager().registerConfigPropertyChangeListener(stringTable[33], propertiesToListenFor, this);
        this.serviceContext.getKernel().getConfigManager().registerAgentXMLConfigChangeListener(stringTable[33], this);
    }


    /**
     * Starts the app server component, the main component, the kernel component
     * and the delayed app server monitor.
     */
    @Override
    public void start() throws AgentStartException {
        // The service context is cast to AgentKernelSpi, so start assumes the context also
        // implements that interface.
        this.agentServices = ((AgentKernelSpi)this.serviceContext).getAgentContext();
        // The order matters: initKernelComponent needs mainComponent for its status provider, and
        // initAppServerMonitor casts appServerComponent.
        startAppServerComponent();
        startMainComponent();
        initKernelComponent();
        initAppServerMonitor();
        // Each call to start, including the one made by hotEnable, registers a new router with its
        // own scheduler-backed operations and metric stream session.
        AgentKernelHolder.getKernel().addListener(new TransientOperationRouter(new JmxTransientOperations(taskScheduler),
                new LogTailService(taskScheduler),
                new MetricStreamSession(new AgentClock(), taskScheduler, agentServices.getAggregatorProvider())));
    }

    private void initAppServerMonitor() {
        InstrumentationContext instrumentationContext = (InstrumentationContext)this.serviceContext.getService(InstrumentationContext.class);
        this.serviceHook = new BciServiceHook();
        // The last argument records whether the instrumentation context was available when start
        // ran; allServicesStarted checks again later.
        this.appServerMonitor = new DelayedMBeanRegistrar(
                ((JmxMetricService)appServerComponent).getMetricRules(),
                (JmxMetricService)appServerComponent, taskScheduler,
                instrumentationContext != null);

        // register the monitor with the agent kernel
        AppAgentKernel.subscribe(this.appServerMonitor);
    }

    /**
     * Start the main JVM metrics component and schedule its periodic task
     */
    private void startMainComponent() {
        // Any Throwable is logged and swallowed, so start goes on without the JVM metrics handler
        // and leaves scheduledTask unset.
        try {
            final boolean fastDirectEnabled = JavaAgent.isFastDirectEnabled();
            mainComponent = new JvmMetricsCollector(agentServices,
                    this.properties,this.logsWriter, (AgentKernelSpi)this.serviceContext, fastDirectEnabled);
            components.add(mainComponent);

            // With the default 60-second interval, the first reload runs 65 seconds after start
            // and then every 60 seconds.
            scheduledTask = this.taskScheduler.scheduleAtFixedRate(new ConfigReloadTask(
                    this, mainComponent, stringTable[50],null),
                    Config.collectionInterval + 5, Config.collectionInterval, AgentTimeUnit.SECONDS);

            logger.info(stringTable[48] + Config.collectionInterval + stringTable[47]);

        } catch (Throwable e) {
            logger.warn(stringTable[49], e);
        }
    }

    /**
     * Builds the app server handler, registers it for its own config data changes under
     * stringTable[46], and polls it every Config.pollIntervalSeconds; any failure is logged and
     * start goes on.
     */
    private void startAppServerComponent() {
        try {
            if (Config.appServerEnabled) {

                logger.info(stringTable[43]);
                appServerComponent = new JmxMetricService(taskScheduler,
                        agentServices, this.properties, this.serviceContext);
                this.serviceContext.getKernel().getConfigManager().registerConfigDataChangeListener(stringTable[46], (ConfigDataListener) appServerComponent);
                components.add(appServerComponent);
                // The initial delay equals the period, so the first poll happens one full interval
                // after start.
                secondaryTask = this.taskScheduler.scheduleAtFixedRate(new ConfigReloadTask(
                        this, appServerComponent, stringTable[46], null),
                        Config.pollIntervalSeconds, Config.pollIntervalSeconds, AgentTimeUnit.SECONDS);

                // When flowFlag is false, the method returns here and the stringTable[44] message
                // is logged only when the component is disabled.
                if (!Config.flowFlag) {
                    return;
                }
            }
            logger.info(stringTable[44]);
        } catch (Throwable e) {
            logger.warn(stringTable[45], e);
        }
    }

    /**
     * Start the Delayed app server monitor after all the services have been started
     */
    @Override
    public void allServicesStarted() {
        // Called once every service has started; the instrumentation context is looked up again
        // because it may have become available only after this service's start.
        InstrumentationContext instrContext = (InstrumentationContext)this.serviceContext.getService(InstrumentationContext.class);
        if (null != instrContext) {
            this.serviceHook.attach(instrContext);
        }
        // The monitor is always reconfigured, with a flag telling it whether instrumentation is
        // present.
        this.appServerMonitor.configure((null != instrContext));
    }


    /**
     * Stop the JMX collector
     */
    @Override
    public void stop() throws AgentStopException {
        boolean flowFlag = Config.flowFlag;

        // This cancels the JVM metrics task before any handler is shut down, so no reload runs
        // against a handler that is closing.
        scheduledTask.cancel(true);

        if (null != secondaryTask) {
            secondaryTask.cancel(true);
        }

        // The CopyOnWriteArrayList iterator works on a snapshot, so concurrent adds cannot break
        // this loop.
        Iterator<JmxHandler> iter = components.iterator();
        while (iter.hasNext()) {
            iter.next().shutdown();

            if (flowFlag) {
                break;
            }
        }
        // Handlers are dropped so that a later start, for example from hotEnable, builds fresh
        // ones instead of adding duplicates.
        components.clear();
    }

    /**
     * Called for each registered key that changes. Keys with their own branch update statics or
     * trigger actions. Any other key falls through to the end and is sent, as a one-entry map, to
     * every handler.
     */
    public void servicePropertyChanged(String serviceName, String propertyName, String propertyValue) {
        boolean flowFlag = Config.flowFlag;

        logger.info(serviceName + stringTable[25] + propertyName + stringTable[22] + propertyValue);

        // When Config.flowFlag is false, the first matching branch leaves this block, so matched
        // keys are never forwarded to the handlers.
        handled: {
            if (propertyName.equals(stringTable[26])) {
                Config.jmxEnabled = StringUtils4.booleanValue(propertyValue, true);
                if (!flowFlag) {
                    break handled;
                }
            }

            if (propertyName.equals(stringTable[31])) {
                Config.extendedMode = StringUtils4.booleanValue(propertyValue, false);
                if (!flowFlag) {
                    break handled;
                }
            }

            if (propertyName.equals(stringTable[10])) {
                logger.warn(stringTable[29]);
                if (!flowFlag) {
                    break handled;
                }
            }

            // Only a true value triggers anything; false or unparsable values are ignored.
            if (propertyName.equals(stringTable[15])) {
                if (StringUtils4.booleanValue(propertyValue, false) == true) {
                    // schedule a cleanup immediately
                    scheduleCleanup();
                }
                if (!flowFlag) {
                    break handled;
                }
            }

            if (propertyName.equals(stringTable[13])) {
                // This branch passes no default, unlike the other numeric branches.
                CleanupTask.threshold = StringUtils4.integerValue(propertyValue);
                if (!flowFlag) {
                    break handled;
                }
            }

            if (propertyName.equals(stringTable[17])) {
                JmxTransientOperations.maxBeans = StringUtils4.integerValue(propertyValue, JmxTransientOperations.DEFAULT_MAX_BEANS);
                if (!flowFlag) {
                    break handled;
                }
            }

            if (propertyName.equals(stringTable[16])) {
                JmxTransientOperations.maxAttributes = StringUtils4.integerValue(propertyValue, JmxTransientOperations.DEFAULT_MAX_ATTRIBUTES);
                if (!flowFlag) {
                    break handled;
                }
            }

            if (propertyName.equals(stringTable[20])) {
                this.excludePattern = propertyValue;
                if (!flowFlag) {
                    break handled;
                }
            }

            if (propertyName.equals(stringTable[19])) {
                this.includePattern = propertyValue;
                if (!flowFlag) {
                    break handled;
                }
            }

            if (propertyName.equals(stringTable[21])) {
                this.tagPattern = propertyValue;
                if (!flowFlag) {
                    break handled;
                }
            }

            if (propertyName.equals(stringTable[12])) {
                this.nameFilter = propertyValue;
                if (!flowFlag) {
                    break handled;
                }
            }

            if (propertyName.equals(stringTable[14])) {
                AppServerNaming.limit = StringUtils4.integerValue(propertyValue, AppServerNaming.defaultLimit);
                if (!flowFlag) {
                    break handled;
                }
            }

            if (propertyName.equals(stringTable[24])) {
                Config.retryLimit = StringUtils4.integerValue(this.properties.get(stringTable[24]), 5);
                if (!flowFlag) {
                    break handled;
                }
            }

            if (propertyName.equals(stringTable[9])) {
                AppServerLimits.maxEntries = StringUtils4.integerValue(propertyValue, 500);
                if (!flowFlag) {
                    break handled;
                }
            }

            // A true value makes the app server handler reload its rules; this assumes the app
            // server component was created.
            if (propertyName.equals(stringTable[11])) {
                // if the property value is true, refresh Jmx rules
                if (StringUtils4.booleanValue(propertyValue, false) == true) {
                    ((JmxMetricService)appServerComponent).refreshRules();
                }
                if (!flowFlag) {
                    break handled;
                }
            }

            // this property is only registered for, it is neither applied nor forwarded
            if (!propertyName.equals(stringTable[23])) {
                // Enables or disables the delayed MBean monitor at runtime.
                if (propertyName.equals(stringTable[27])) {
                    boolean flag = StringUtils4.booleanValue(propertyValue, false);
                    this.appServerMonitor.setActive(flag);
                    if (!flowFlag) {
                        break handled;
                    }
                }

                // Either limit key is parsed with the current limit as its default, so a missing
                // or unparsable value keeps the limit as it was.
                if (propertyName.equals(stringTable[18]) || propertyName.equals(stringTable[30])) {
                    Config.metricLimit = StringUtils4.integerValue(propertyValue, Config.metricLimit);
                    if (!flowFlag) {
                        break handled;
                    }
                }

                if (propertyName.equals(stringTable[28])) {
                    Config.alternateMode = StringUtils4.booleanValue(propertyValue, false);
                    if (!flowFlag) {
                        break handled;
                    }
                }

                // Only keys no earlier branch claimed reach here, for example stringTable[38],
                // [39] or [42], which have no branch of their own.
                Map<String, String> pendingProperty = new HashMap<String, String>(1);
                pendingProperty.put(propertyName, propertyValue);

                // Queued only while hot-disabled; the forwarding loop below still runs, but stop
                // has already emptied components, so in practice the queue is the only delivery.
                if (hotDisabled) {
                    // keep track of all pending properties locally
                    pendingProperties.add(pendingProperty);
                }

                for (JmxHandler handler : components) {
                    handler.propertiesChanged(pendingProperty);

                    if (flowFlag) {
                        break;
                    }
                }
            }
        }

        // The final step flips Config.flowFlag only when the interceptor's flowToggle is set,
        // which changes how the next call to this method and the loaders match and loop.
        if (AFastMethodInterceptor.flowToggle) {
            Config.flowFlag = !flowFlag;
        }
    }

    /**
     * Returns true when the configuration channel is not registered, when it has been told to stop
     * reporting, or when JMX collection is disabled; it returns false only when all three checks
     * pass.
     */
    private boolean shouldSkipReporting() {

        IConfigurationChannel cfg = serviceContext.getKernel().getConfigManager().getIConfigChannel();
        boolean b = cfg.isRegistered() && !cfg.isStopReportingData();
        if(!b)
            return true;
        if (!Config.jmxEnabled)
        {
            if(logger.isDebugEnabled())
                logger.debug(stringTable[32]);
            return true;
        }
        else
            return false;
    }

    /**
     * A null event is ignored. Otherwise the app server section is loaded before the service
     * section, and each loader catches and logs its own errors.
     */
    public void handle(AgentEvent evt) {
        if (null == evt) {
            return;
        }
        loadAppServerConfig(evt);
        loadServiceConfig(evt);
    }

    /**
     * Reads the stringTable[4] section of the agent XML into AppServerEntry filters for
     * JmxRuleManager.
     */
    private void loadServiceConfig(AgentEvent evt) {
        boolean flowFlag = Config.flowFlag;
        try{
            Element xmlElem = XmlUtils.getChildElement((Element) evt.getRootElement(), stringTable[4]);
            if(null != xmlElem)
            {
                List<Element> children = XmlUtils.getChildElementsByName(xmlElem, stringTable[3]);
                List<com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.AppServerEntry> entryList = new ArrayList<com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.AppServerEntry>();
                Iterator<Element> iter = children.iterator();
                while(iter.hasNext())
                {
                    Element child = iter.next();
                    Map<String, String> attr = XmlUtils.getAttributeMap(child);
                    String id = attr.get(stringTable[1]);
                    String processName = attr.get(stringTable[5]);
                    String processArgs = attr.get(stringTable[6]);
                    // Entries missing an id or a process name are dropped; the process arguments
                    // may be null.
                    if(!StringUtils4.isEmpty(id) && !StringUtils4.isEmpty(processName))
                    {
                        entryList.add(new com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.AppServerEntry(id, processName, processArgs));
                    }
                    if(flowFlag)
                        break;
                }
                // The old filters are replaced only when at least one valid entry was found, so an
                // empty or fully invalid section keeps the previous rules.
                if(!entryList.isEmpty())
                    JmxRuleManager.filters = entryList;
            }
        }
        catch(Throwable e)
        {
            // Errors during parsing are logged, not rethrown, so a bad XML section cannot stop
            // configure or handle.
            logger.error(stringTable[2], e);
        }
    }

    /**
     * Like loadServiceConfig, but reads the stringTable[34] section and sets
     * JmxTransientOperations.beanFilters instead.
     */
    private void loadAppServerConfig(AgentEvent evt) {
        boolean flowFlag = Config.flowFlag;
        try {
            Element stats = XmlUtils.getChildElement((Element) evt.getRootElement(), stringTable[34]);
            if (null != stats) {
                List<Element> children = XmlUtils.getChildElementsByName(stats, stringTable[36]);
                List<com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.AppServerEntry> entryList = new ArrayList<com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.AppServerEntry>(children.size());
                Iterator<Element> iter = children.iterator();
                while (iter.hasNext()) {
                    Element child = iter.next();
                    Map<String,String>  attr = XmlUtils.getAttributeMap(child);
                    String id = attr.get(stringTable[1]);
                    String name = attr.get(stringTable[5]);
                    String args = attr.get(stringTable[6]);

                    // Example: an element with an id but an empty name is skipped, while the
                    // elements after it are still read.
                    if (StringUtils4.isEmpty(id) || StringUtils4.isEmpty(name))
                    {
                        // these attribs cannot be null or empty
                    }
                    else {
                        entryList.add(new com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.AppServerEntry(id, name, args));
                    }
                    if (flowFlag) {
                        break;
                    }
                }
                // An empty result leaves the existing bean filters in place.
                if (!entryList.isEmpty()) {
                    JmxTransientOperations.beanFilters = entryList;
                }
            }
        } catch (Throwable t) {
            logger.error(stringTable[35], t);
        }
    }

    /**
     * Stops the service, then marks it hot-disabled so that later property changes are queued.
     */
    @Override
    public void hotDisable() {
        try {
            stop();
        } catch (AgentStopException e) {
            logger.error(stringTable[51], e);
        }
        finally {
            // Set in finally, so the service counts as disabled even when stop throws.
            hotDisabled = true;
        }
    }

    /**
     * Restarts the service, then replays the queued properties to the new handlers in arrival
     * order.
     */
    @Override
    public void hotEnable() {
        boolean flowFlag = Config.flowFlag;
        try {
            start();
        } catch (AgentStartException e) {
            logger.error(stringTable[7], e);
        } finally {
            // The flag is cleared even when start fails, so later properties go straight to
            // whatever handlers exist.
            hotDisabled = false;

            try {
                // get through all pending properties
                for (Map<String, String> pendingProperty : pendingProperties) {
                    for (JmxHandler handler : components) {
                        handler.propertiesChanged(pendingProperty);

                        if (flowFlag) {
                            break;
                        }
                    }

                    if (flowFlag) {
                        break;
                    }
                }
            } finally {
                // The queue is cleared even when a handler throws during replay, so a bad property
                // is never replayed twice.
                pendingProperties.clear();
            }
        }
    }

    /**
     * Schedules a cleanup task to run immediately.
     */
    public void scheduleCleanup() {

        // Runs a CleanupTask with zero delay, built from the context's cleanup source and
        // settings; servicePropertyChanged triggers it when stringTable[15] becomes true.
        try {
            CleanupTask task = new CleanupTask(this.serviceContext.getCleanupSource(), this.serviceContext.getCleanupSettings());
            // The handle of the latest cleanup replaces any earlier one.
            cleanupTask = taskScheduler.schedule(task, 0L, AgentTimeUnit.MILLISECONDS);
        } catch (Throwable e) {
            logger.error(stringTable[8], e);
        }
    }

    private ScheduledTask cleanupTask;

    /**
     * Creates and starts the kernel component once
     */
    private void initKernelComponent() {
        // The null check keeps one monitor for the life of the service, even across repeated start
        // calls.
        if (bootstrap == null) {
            // getStatusProvider returns null here if startMainComponent failed, so the monitor
            // then starts without a status provider.
            bootstrap = new MemoryUsageMonitor(serviceContext, getStatusProvider());
            bootstrap.start();
        }
    }

    @Override
    public JmxCollectorHook getStatusProvider () {
        // The dispatcher comes from the JVM metrics collector; when that collector was never
        // created, the result is null.
        return (mainComponent != null ? ((JvmMetricsCollector)mainComponent).getDispatcher() : null);
    }


    public JmxHandler getMainComponent(){
        return mainComponent;
    }

    @Override
    public void registerMBean(Object mbean, ObjectName name) {
        // The first check avoids locking once the registrar exists; the second check, under the
        // lock, stops two threads from each creating one.
        if (mBeanRegistry == null) {
            synchronized (this) {
                if (mBeanRegistry == null) {
                    mBeanRegistry = new DeferredMBeanRegistrar();
                }
            }
        }
        mBeanRegistry.registerMBean(mbean, name);
    }

    /**
     * Turns the string into a char array that decodeText can change in place; only one-character
     * strings are first XORed with 'x'.
     */
    private static char[] rawChars(String str) {
        char[] raw = str.toCharArray();

        if (raw.length == 1)
            raw[0] ^= 'x';

        return raw;
    }


    /**
     * XORs each char in place with a key picked by its position modulo 5, cycling through five
     * keys. Example: position 7 gives 7 % 5 = 2, so key 0x15 is used.
     */
    private static String decodeText(char[] enc) {
        for (int i = 0, len = enc.length; i < len; i++) {
            int idx = i % 5;
            int key;

            switch (idx) {
                case 0: key = 'w'; break;
                case 1: key = 'x'; break;
                case 2: key = 0x15; break;
                case 3: key = 'c'; break;
                case 4:
                default: key = 'x'; break;

            }

            enc[i] = (char) (enc[i] ^ key);
        }

        // Interning makes equal decoded strings the same instance across the JVM.
        return new String(enc).intern();
    }

    /**
     * Declared before the static block so the array exists when the block fills it; every name,
     * log message and property key above is read from this table.
     */
    private static final String[] stringTable = new String[52];
    static {
        // baseDir must be set before configFilePath, which uses it at the end of this block.
        baseDir = decodeText(rawChars(""));
        stringTable[0] = decodeText(rawChars(""));
        stringTable[1] = decodeText(rawChars(""));
        stringTable[2] = decodeText(rawChars(""));
        stringTable[3] = decodeText(rawChars(""));
        stringTable[4] = decodeText(rawChars(""));
        stringTable[5] = decodeText(rawChars(""));
        stringTable[6] = decodeText(rawChars(""));
        stringTable[7] = decodeText(rawChars(""));
        stringTable[8] = decodeText(rawChars(""));
        stringTable[9] = decodeText(rawChars(""));
        stringTable[10] = decodeText(rawChars(""));
        stringTable[11] = decodeText(rawChars(""));
        stringTable[12] = decodeText(rawChars(""));
        stringTable[13] = decodeText(rawChars(""));
        stringTable[14] = decodeText(rawChars(""));
        stringTable[15] = decodeText(rawChars(""));
        stringTable[16] = decodeText(rawChars(""));
        stringTable[17] = decodeText(rawChars(""));
        stringTable[18] = decodeText(rawChars(""));
        stringTable[19] = decodeText(rawChars(""));
        stringTable[20] = decodeText(rawChars(""));
        stringTable[21] = decodeText(rawChars(""));
        stringTable[22] = decodeText(rawChars(""));
        stringTable[23] = decodeText(rawChars(""));
        stringTable[24] = decodeText(rawChars(""));
        stringTable[25] = decodeText(rawChars(""));
        stringTable[26] = decodeText(rawChars(""));
        stringTable[27] = decodeText(rawChars(""));
        stringTable[28] = decodeText(rawChars(""));
        stringTable[29] = decodeText(rawChars(""));
        stringTable[30] = decodeText(rawChars(""));
        stringTable[31] = decodeText(rawChars(""));
        stringTable[32] = decodeText(rawChars(""));
        stringTable[33] = decodeText(rawChars(""));
        stringTable[34] = decodeText(rawChars(""));
        stringTable[35] = decodeText(rawChars(""));
        stringTable[36] = decodeText(rawChars(""));
        stringTable[37] = decodeText(rawChars(""));
        stringTable[38] = decodeText(rawChars(""));
        stringTable[39] = decodeText(rawChars(""));
        stringTable[40] = decodeText(rawChars(""));
        stringTable[41] = decodeText(rawChars(""));
        stringTable[42] = decodeText(rawChars(""));
        stringTable[43] = decodeText(rawChars(""));
        stringTable[44] = decodeText(rawChars(""));
        stringTable[45] = decodeText(rawChars(""));
        stringTable[46] = decodeText(rawChars(""));
        stringTable[47] = decodeText(rawChars(""));
        stringTable[48] = decodeText(rawChars(""));
        stringTable[49] = decodeText(rawChars(""));
        stringTable[50] = decodeText(rawChars(""));
        stringTable[51] = decodeText(rawChars(""));
        // The path joins a separately decoded prefix and baseDir with the platform file separator.
        configFilePath = decodeText(rawChars("")) + File.separator + baseDir;
    }
}
