/*
 * Runs the agent's object and memory monitoring as a kernel service. The kernel hands it a
 * context; configure then reads include and exclude class lists from the configuration event and
 * subscribes to property changes, and start builds the memory manager, the controller, the
 * instance counter, the cache monitor controller and the collection tracker. Every property value,
 * whether present at start or changed later, flows through servicePropertyChanged. That method
 * matches the key against entries of stringTable and pushes the parsed value into static fields or
 * into the components built by start. Several components sit in static fields behind static
 * getters, so other code reaches them only after start has run. Calls must come in the order
 * setServiceContext, configure, start, allServicesStarted; hotDisable and hotEnable then stop and
 * restart the components.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor;

import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.w3c.dom.Node;
import com.fenvetra.matchrule.AbstractAgentService;
import com.fenvetra.matchrule.ConfigElementParser;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentStopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentEvent;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.LogMonitor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ObjectMonitorConfigDataListener;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ObjectMonitorConfigurator;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.CacheMonitorController;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CacheLimits;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.ClassFilterRules;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionMonitorRules;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionTracker;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionMonitor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.TrackedObjectRefresher;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryMonitor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryObjectMonitor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MonitorContext;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.InstanceCountHelper;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.ContentDumper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CounterPool;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.ee.util.XmlUtils;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.string.StringSplitter;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.instrument.Instrumentation;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Acts both as the service and as the property listener it registers on itself, so one instance
 * owns the configuration state and reacts to changes in it.
 */
public class ObjectMonitorService2 extends AbstractAgentService implements ObjectMonitor, ServicePropertyListener
{
    private static Logger logger;

    /**
     * Holds every property key, log text and event text used below. Entries are looked up by
     * index, so the index, not a name, ties a branch to its property key. Filled once in the
     * static initializer.
     */
    private static final String[] stringTable;

    /**
     * When true, a matched branch in servicePropertyChanged or applyCollectionsSetting falls
     * through to later checks instead of returning. Several loops also stop after their first
     * element, and configure inverts the global fast-path flag.
     */
    public static boolean testMode = false;

    /**
     * Set by setServiceContext; every later lifecycle method reads it, so that call must come
     * first.
     */
    private com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernelSpi serviceContext;
    /**
     * Kept from configure; start replays its properties through the change handler.
     */
    private com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData serviceConfig;
    private ObjectMonitorConfigurator configListener;
    private final static String memoryConfigKey;
    private final static String operationsConfigKey;
    private final static String extraConfigKey;
    /**
     * Static so getMemoryManager can expose it; null until start creates it, and replaced on each
     * start.
     */
    private static MemoryObjectMonitor memoryManager;
    private Instrumentation instrumentation;
    /**
     * Stays null unless the configuration event has the matching child element; the same holds for
     * excludeClasses.
     */
    private String[] includeClasses;
    private String[] excludeClasses;
    private InstanceCountHelper instanceCounter;
    /**
     * Built by start from memoryManager. Most property handlers reach the memory monitor and the
     * registries through it, so they need start to have run.
     */
    private static ObjectMonitorController monitorContext;
    private ObjectMonitorConfigDataListener configDataListener;
    /**
     * Shared with the collection monitor, the instance counter and the cache monitor controller,
     * and used by postEvent; null before start.
     */
    private static com.fenvetra.ee.agent.commonservices.AgentServices eventPublisher;
    private InstrumentationContext bciEngine;
    /**
     * Started and stopped by the instance-count property and by hotDisable and hotEnable.
     */
    private CacheMonitorController memoryTracker;
    private volatile boolean started;
    /**
     * Created in configure from the initial properties and handed the controller later by start,
     * which links the two in that order.
     */
    private TrackedObjectRefresher objectMonitorConfig;
    private static CollectionTracker collectionTracker;
    /**
     * Read only by initCollections, so a change after all services have started has no effect
     * until collections are initialized again.
     */
    private volatile boolean forceCollection;

	/**
	 * The same table entry serves as the listener name in configure and as the service name in the
	 * startup replay, so the three stay in step.
	 */
	public String getName()
    {
        return stringTable[48];
    }

    @Override
    public void setServiceContext(ServiceContext sc)
    {
        // The cast throws ClassCastException unless the kernel passes its service-provider
        // context. The instrumentation handle is captured here for initCollections.
        serviceContext = (com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernelSpi)sc;
        this.instrumentation = serviceContext.getInstrumentation();
    }

    public void configure(ConfigData serviceConfig) throws AgentConfigException
    {
        this.serviceConfig = serviceConfig;
        // Built here, before start, because start passes it to MemoryObjectMonitor and then links
        // it to the controller.
        this.objectMonitorConfig = new TrackedObjectRefresher(serviceContext, serviceConfig.getProperties());

        AgentEvent event = serviceConfig.getEvent();
        // Without a configuration event both class lists stay null, and that null is what
        // initCollections hands to the collection monitor.
        if (null != event)
        {
            // The event payload is treated as a DOM element; any other payload type throws
            // ClassCastException out of configure.
            Element element = (Element) event.getData();
            Element include = XmlUtils.getChildElement((Node) element, stringTable[25]);
            if(include != null)
            {
                // Only the parsed in-list of the child element is kept; an absent child leaves the
                // field unchanged.
                this.includeClasses = ConfigElementParser.parse(include).getInList();
            }

            Element exclude = XmlUtils.getChildElement((Node) element, stringTable[21]);
            if(exclude != null)
            {
                this.excludeClasses = ConfigElementParser.parse(exclude).getInList();
            }
        }

        // Lists the property keys this service subscribes to. Some handled keys are absent from
        // this list and are handled only if they reach servicePropertyChanged by another route,
        // such as the replay in start.
        final String[] keys = {stringTable[65], stringTable[49], stringTable[30], stringTable[45], stringTable[66], stringTable[28], stringTable[36], stringTable[33], stringTable[26], stringTable[54], stringTable[43], stringTable[55],
        stringTable[52], stringTable[62], stringTable[71], stringTable[29], stringTable[42], stringTable[57], stringTable[50], stringTable[32], stringTable[24], stringTable[44], stringTable[41], stringTable[59], stringTable[59],
        stringTable[68], stringTable[35], stringTable[60], stringTable[50], stringTable[58], stringTable[56], stringTable[38], stringTable[39], stringTable[47], stringTable[64], stringTable[63], stringTable[61], stringTable[37],
        stringTable[34], stringTable[31], stringTable[67], stringTable[27], stringTable[35], stringTable[51], stringTable[46], stringTable[70], stringTable[23], stringTable[69], stringTable[40], stringTable[53], stringTable[22]};
        // Registers this object under the service name, so later changes to the listed keys arrive
        // in servicePropertyChanged.
        serviceContext.getConfigServices().getConfigManager().registerConfigPropertyChangeListener(stringTable[48], keys, this);

        if (testMode)
        {
            // Each configure call in test mode inverts this process-wide flag, so two calls
            // restore it.
            AFastMethodInterceptor.fastPathEnabled = !AFastMethodInterceptor.fastPathEnabled;
        }
    }

    /**
     * Construction order matters. The engine and publisher are needed by the constructors below,
     * and memoryManager must exist before the factory builds the controller from it. The property
     * replay at the end uses the counter, the cache monitor controller, the controller and the
     * memory manager, so it runs last.
     */
    public void start() throws AgentStartException
    {
        bciEngine = (InstrumentationContext)serviceContext.getService(InstrumentationContext.class);
        eventPublisher = serviceContext.getServices().getEventPublisher();
        com.fenvetra.ee.util.spi.Scheduler scheduler = serviceContext.getScheduler();
        memoryManager = new MemoryObjectMonitor(serviceContext.getConfigServices().getConfigManager().getIConfigChannel(), scheduler, bciEngine.getInstrumentationConfig(), serviceContext, objectMonitorConfig);
        monitorContext = ObjectMonitorServiceFactory.create(memoryManager, serviceContext.getScheduler(), eventPublisher, bciEngine, serviceContext);
        // Closes the link between refresher and controller. objectMonitorConfig comes from
        // configure, so without that call this line throws NullPointerException.
        objectMonitorConfig.setMonitor(monitorContext);

        configDataListener = new ObjectMonitorConfigDataListener(monitorContext);
        // Operation-level configuration data reaches the controller through this listener, which
        // is registered only after the controller exists.
        serviceContext.getConfigServices().getConfigManager().registerConfigDataChangeListener(operationsConfigKey, configDataListener);

        // Shares the config channel, scheduler and memory manager, so instance counts and tracked
        // objects draw on the same sources.
        instanceCounter = new InstanceCountHelper(serviceContext.getConfigServices().getConfigManager().getIConfigChannel(), scheduler, memoryManager, eventPublisher);

        MemoryMonitor monitor = new MemoryMonitor(logger, bciEngine, scheduler);
        // Wraps the memory monitor so the instance-count property can start and stop it as one
        // unit.
        memoryTracker = new CacheMonitorController(monitor, eventPublisher);

        // setup the monitor configuration listener
        configListener = new ObjectMonitorConfigurator(monitor, instanceCounter, memoryManager);
        // The configurator takes the monitor, counter and memory manager created just above, which
        // is why it is registered after them.
        serviceContext.getConfigServices().getConfigManager().registerConfigDataChangeListener(memoryConfigKey, configListener);

	    // Created before the replay, so any handler the replay runs finds the tracker in place.
	    collectionTracker = new CollectionTracker(eventPublisher);
        // apply the initially configured property values
        Map properties = serviceConfig.getProperties();
        for (Iterator it = properties.keySet().iterator(); it.hasNext();)
        {
	        String key = (String)it.next();
	        this.servicePropertyChanged(stringTable[48], key, (String)properties.get(key));
            if (testMode)
            {
                // In test mode only the first property is replayed.
                break;
            }
        }
        if (AFastMethodInterceptor.fastPathEnabled)
        {
            // When the fast-path flag is on, start inverts testMode, which then governs every
            // later property change.
            testMode = !testMode;
        }

    }

    @Override
    public void allServicesStarted()
    {
        initCollections();
    }

    /**
     * Always initializes the collection monitor with the instrumentation, publisher, engine and
     * class lists, then sets its state. Disabled collections leave it as initialize left it, a
     * forced collection enables it, and otherwise it is paused. For example, collections on with
     * forceCollection false ends in pause; both true ends in enable, followed by pause in test
     * mode.
     */
    private void initCollections()
    {
        CollectionMonitor.initialize(instrumentation, eventPublisher, bciEngine, includeClasses, excludeClasses);
        if(!MemoryMonitorState.isCollectionsEnabled())
        {
            return;
        }

        if(forceCollection)
        {
            CollectionMonitor.enable();
            if(!testMode)
            {
                return;
            }
        }
        CollectionMonitor.pause();
    }

    /**
     * These static accessors return whatever start last stored, and null before it runs.
     */
    public static ObjectMonitorController getObjectMonitor()
    {
        return monitorContext;
    }
    public static CollectionTracker getCollectionTracker() { return collectionTracker; }
    public static com.fenvetra.ee.agent.commonservices.AgentServices getEventService()
    {
        return eventPublisher;
    }

    /**
     * Always throws; among the shown methods, only hotDisable stops the components.
     */
    public void stop() throws AgentStopException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Shuts down the collection monitor first, then the controller, the counter, the memory
     * manager and the cache monitor controller. Before start these fields are null, so calling
     * this throws NullPointerException.
     */
    @Override
    public void hotDisable()
    {
        CollectionMonitor.shutdown();
        monitorContext.stop();
        instanceCounter.stop();
        memoryManager.stop();
        memoryTracker.shutdown();
    }

    /**
     * Starts the memory manager before the controller built on it, then the counter. The
     * collection monitor and the cache monitor controller use their conditional restart calls.
     */
    @Override
    public void hotEnable()
    {
        CollectionMonitor.restartIfNeeded();
        memoryManager.start();
        monitorContext.start();
        instanceCounter.start();
        memoryTracker.startIfNeeded();
    }

    public static MemoryObjectMonitor getMemoryManager()
    {
        return memoryManager;
    }

    /**
     * Dispatches on the property name through a chain of checks against table entries. A matching
     * branch applies the value and returns, unless testMode is on, in which case control continues
     * into later checks. Some branches run only while the kernel is not inactive. Any name that no
     * branch claims ends in applyCollectionsSetting.
     */
    @Override
    public void servicePropertyChanged(String serviceName, String name, String value)
    {
        // Every change is logged before it is applied, including changes that no branch handles.
        logger.info(serviceName + stringTable[79] + name + stringTable[81] + value);

        // Stores the memory flag. Enabling resets the instance counts; disabling refreshes them
        // and the memory monitor.
        if (stringTable[49].equals(name))
        {
            MemoryMonitorState.setMemoryEnabled(StringUtils.getBoolean(value, false));
            if(MemoryMonitorState.isMemoryEnabled())
            {
                instanceCounter.resetCounts();
                if(!testMode)
                {
                    return;
                }
            }
            instanceCounter.refreshCounts();
            monitorContext.getMemoryMonitor().refresh();
            if(!testMode)
            {
                return;
            }
        }

        // Collections flag. Turning it off disables the collection monitor and clears the memory
        // monitor. Turning it on stores the flag and, unless the kernel is inactive, pauses the
        // collection monitor; unless MonitorContext.disabled is set, it also logs and publishes an
        // info event.
        if (stringTable[65].equals(name))
        {
            MemoryMonitorState.setCollectionsEnabled(StringUtils.getBoolean(value, false));
            if(!MemoryMonitorState.isCollectionsEnabled())
            {
                CollectionMonitor.disable();
                monitorContext.getMemoryMonitor().clear();
                if(!testMode)
                {
                    return;
                }
            }

            if(AgentKernel.getInstance().isInactive())
            {
                return;
            }

            // With collections off this is reached only in test mode, after the disable steps, and
            // it then returns here.
            if (MemoryMonitorState.isCollectionsEnabled())
            {
                CollectionMonitor.pause();
            }
            else
            {
                return;
            }
            if(MonitorContext.disabled)
            {
                return;
            }
            String msg = stringTable[75];
            logger.info(msg);
            postEvent(msg, stringTable[77]);
            if(!testMode)
            {
                return;
            }
        }

        // Instance-count flag. When on, it starts the cache monitor controller; when off, it stops
        // that controller and resets the memory monitor's counters.
        if (stringTable[30].equals(name))
        {
            MemoryMonitorState.setInstanceCountEnabled(StringUtils.getBoolean(value, false));
            if(MemoryMonitorState.isInstanceCountEnabled() )
            {
                memoryTracker.start();
                if(!testMode)
                {
                    return;
                }
            }
            memoryTracker.stop();
            monitorContext.getMemoryMonitor().resetCounters();
            if(!testMode)
            {
                return;
            }
        }

        if (stringTable[33].equals(name))
        {
            // The collection monitor's default threshold is the fallback passed to getInt.
            CollectionMonitor.threshold = StringUtils.getInt(value, CollectionMonitor.defaultThreshold);
            if(!testMode)
            {
                return;
            }
        }

        if (stringTable[43].equals(name))
        {
            // Converts megabytes to bytes, so "64" becomes 67108864. The product is int
            // arithmetic, so it stays exact only for values below 2048.
            CollectionMonitor.maxSizeBytes = StringUtils.getInt(value, CollectionMonitor.maxSizeMb) * 1024 * 1024;
            if(!testMode)
            {
                return;
            }
        }

        if (stringTable[66].equals(name))
        {
            CollectionMonitor.sampling = StringUtils.getBoolean(value, false);
            if(!testMode)
            {
                return;
            }
        }

        if (stringTable[28].equals(name))
        {
            // Turning tracking off returns at once, even in test mode; turning it on resets the
            // collection monitor.
            CollectionMonitor.tracking = StringUtils.getBoolean(value, false);

            if(!CollectionMonitor.tracking)
            {
                return;
            }
            CollectionMonitor.reset();
            if(!testMode)
            {
                return;
            }
        }

        if (stringTable[55].equals(name))
        {
            // An empty filter value ends the whole call, so no later check runs even in test mode.
            if (StringUtils.isEmpty(value))
            {
                return;
            }
            instanceCounter.addClassFilter(value);
            if(!testMode)
            {
                return;
            }
        }

        if (stringTable[52].equals(name))
        {
            MemoryMonitorState.setDetailedEnabled(StringUtils.getBoolean(value, false));
            if(!testMode)
            {
                return;
            }
        }

        if (stringTable[71].equals(name))
        {
            // One interval value, default 500000, sets both the collection monitor's maximum age
            // and the memory manager's interval.
            int interval = StringUtils.getInt(value, 500000);
            CollectionMonitor.setMaxAge(interval);
            memoryManager.setMemoryInterval(interval);
            if(!testMode)
            {
                return;
            }
        }

        if (stringTable[62].equals(name))
        {
            // One limit value, default 500000, feeds both the collection threshold setter and the
            // memory manager's limit.
            int limit = StringUtils.getInt(value, 500000);
            CollectionMonitor.setThreshold(limit);
            memoryManager.setMemoryLimit(limit);
            if(!testMode)
            {
                return;
            }
        }


        if (stringTable[74].equals(name))
        {
            CollectionMonitor.interval = StringUtils.getInt(value, CollectionMonitor.defaultInterval);
            if(!testMode)
            {
                return;
            }
        }


        if (stringTable[29].equals(name))
        {
            MemoryMonitorState.setTraceEnabled(StringUtils.getBoolean(value, false));
            if(!testMode)
            {
                return;
            }
        }

        if (stringTable[42].equals(name))
        {
            scheduleTimedDumps(value);
            if(!testMode)
            {
                return;
            }
        }

        if (stringTable[57].equals(name))
        {
            scheduleExpiringDumps(value);
            if(!testMode)
            {
                return;
            }
        }

        if (stringTable[59].equals(name))
        {
            requestCollection(value);
            if(!testMode)
            {
                return;
            }
        }

        if (stringTable[60].equals(name))
        {
            // Passing the current field as the default keeps the fallback equal to the present
            // setting; the CacheLimits, ContentDumper and CounterPool branches below use the same
            // pattern.
            CollectionMonitor.maxCollectionSize = StringUtils.getInt(value, CollectionMonitor.maxCollectionSize);
            if(!testMode)
            {
                return;
            }
        }

        if (stringTable[32].equals(name))
        {
            CacheLimits.maxEntries = StringUtils.getInt(value, CacheLimits.maxEntries);
            if(!testMode)
            {
                return;
            }
        }

        if (stringTable[24].equals(name))
        {
            CacheLimits.maxSize = StringUtils.getInt(value, CacheLimits.maxSize);
            if(!testMode)
            {
                return;
            }
        }

        // Applying counts goes through the controller and is skipped while the kernel is inactive.
        // A skipped key then falls through to the later checks and finally to
        // applyCollectionsSetting.
        if(!AgentKernel.getInstance().isInactive())
        {
            if (stringTable[50].equals(name))
            {
                applyCounts(value);
                if(!testMode)
                {
                    return;
                }
            }
        }

        if (stringTable[44].equals(name))
        {
            ContentDumper.dumpLimit = StringUtils.getInt(value, ContentDumper.dumpLimit);
            if(!testMode)
            {
                return;
            }
        }

        if (stringTable[41].equals(name))
        {
            CounterPool.threshold = StringUtils.getInt(value, CounterPool.threshold);
            if(!testMode)
            {
                return;
            }
        }

        if (stringTable[68].equals(name))
        {
            CounterPool.defaultSize = StringUtils.getInt(value, CounterPool.defaultSize);
            if(!testMode)
            {
                return;
            }
        }

        if (stringTable[76].equals(name))
        {
            // Adds tracked classes; the key at index 78 removes them through the same helper.
            applyMemoryFilter(value, false);
            if(!testMode)
            {
                return;
            }
        }

        if (stringTable[78].equals(name))
        {
            applyMemoryFilter(value, true);
            if(!testMode)
            {
                return;
            }
        }

        if (stringTable[67].equals(name))
        {
            // Also settable through applyCollectionsSetting; either way, only initCollections
            // reads it.
            forceCollection = StringUtils.getBoolean(value, false);
            if(!testMode)
            {
                return;
            }
        }

        // Class monitors are registered with the memory monitor and, like applyCounts, are skipped
        // while the kernel is inactive.
        if(!AgentKernel.getInstance().isInactive())
        {
            if (stringTable[58].equals(name))
            {
                registerClassMonitor(value);
                if(!testMode)
                {
                    return;
                }
            }
        }

        if (stringTable[80].equals(name))
        {
            applyTrackedSet(value);
            if(!testMode)
            {
                return;
            }
        }

        if (stringTable[64].equals(name))
        {
            CounterPool.enabled = StringUtils.getBoolean(value, false);
            if(!testMode)
            {
                return;
            }
        }

        if (stringTable[63].equals(name))
        {
            // State, maximum tracked objects and maximum objects go to the memory manager, with
            // fallbacks of 1, 200 and the class default.
            memoryManager.setState(StringUtils.getInt(value, 1));
            if(!testMode)
            {
                return;
            }
        }

        if (stringTable[27].equals(name))
        {
            memoryManager.setMaxTrackedObjects(StringUtils.getInt(value, 200));
            if(!testMode)
            {
                return;
            }
        }

        if (stringTable[35].equals(name))
        {
            memoryManager.setMaxObjects(StringUtils.getInt(value, MemoryObjectMonitor.defaultMaxObjects));
            if(!testMode)
            {
                return;
            }
        }

        if (stringTable[40].equals(name))
        {
            // Sets the log monitor's message cap, with a fallback of 20.
            LogMonitor.maxMessages = StringUtils.getInt(value, 20);
            if(!testMode)
            {
                return;
            }
        }

        if (stringTable[53].equals(name))
        {
            // The counter's default limit is the fallback here, while the pollInterval branch
            // below falls back to the current interval.
            int dumpMax = StringUtils.getInt(value, instanceCounter.defaultLimit);
            instanceCounter.setLimit(dumpMax);
            if(!testMode)
            {
                return;
            }
        }

        if (stringTable[22].equals(name))
        {
            instanceCounter.pollInterval = StringUtils.getInt(value, instanceCounter.pollInterval);
            if(!testMode)
            {
                return;
            }
        }

        // Counter and pair registrations need the controller's registries, so both are skipped
        // while the kernel is inactive.
        if (!AgentKernel.getInstance().isInactive())
        {
            if (stringTable[23].equals(name))
            {
                registerCounter(value);
                if(!testMode)
                {
                    return;
                }
            }
        }

        if (!AgentKernel.getInstance().isInactive())
        {
            if (stringTable[69].equals(name))
            {
                registerPair(value);
                if(!testMode)
                {
                    return;
                }
            }
        }

        // Handles the collection-rule lists and the tracker settings. It is reached for every name
        // not matched above, and for matched names in test mode.
        applyCollectionsSetting(value, name);
    }

    /**
     * Repeats the enable path of the collections property, without the kernel check and without
     * the event.
     */
    public static void enableCollections()
    {
        MemoryMonitorState.setCollectionsEnabled(true);
        CollectionMonitor.pause();
    }

    /**
     * Registers a class and method pair from the first two split parts; further parts are ignored.
     * A value with a single part throws ArrayIndexOutOfBoundsException, which the catch turns into
     * an error log.
     */
    private void registerPair(String value)
    {

        if(StringUtils.isEmpty(value))
        {
            return;
        }

        try
        {
            String[] parts = StringSplitter.split(value, "");
            if(null == parts || parts.length <= 0)
            {
                return;
            }
            String className = parts[0];
            String methodName = parts[1];
            monitorContext.getPairRegistry().register(className, methodName);
        }
        catch(Exception ex)
        {
            logger.error(stringTable[14] + value + stringTable[83]);
        }
    }

    /**
     * Registers a counter for a class and method with a size taken from the third part through
     * StringUtils.parseInt. Fewer than three parts, or a bad number, end in the error log.
     */
    private void registerCounter(String value)
    {

        if(StringUtils.isEmpty(value))
        {
            return;
        }

        try
        {
            String[] parts = StringSplitter.split(value, "");
            if(null == parts || parts.length <= 0)
            {
                return;
            }
            String cname = parts[0];
            String mname = parts[1];
            int size = StringUtils.parseInt(parts[2]);

            monitorContext.getCounterRegistry().register(cname, mname, size);
        }
        catch(Exception ex)
        {
            logger.error(stringTable[14] + value + stringTable[83]);
        }
    }

    /**
     * Replaces the tracked classes with the split parts. The HashSet collapses repeated names into
     * one entry, and any Throwable is logged.
     */
    private void applyTrackedSet(String value)
    {

        if(StringUtils.isEmpty(value))
        {
            return;
        }

        try
        {
            String[] parts = StringSplitter.split(value, "");
            if(null == parts || parts.length <= 0)
            {
                return;
            }
            Set set = new HashSet(parts.length);
            set.addAll(CollectionUtil.asList(parts));
            ClassFilterRules.setTrackedClasses(set);
        }
        catch(Throwable t)
        {
            logger.error(stringTable[14] + value + stringTable[82]);
        }
    }

    /**
     * Ignores empty values. Otherwise it splits the value once and, by key, hands it to one of
     * eight CollectionMonitorRules setters, or uses it for the force flag or one of three tracker
     * settings. Errors from any of these are logged together with the key.
     */
    private void applyCollectionsSetting(String value, String key)
    {
        if(StringUtils.isEmpty(value))
        {
            return;
        }

        try
        {
            final String[] parts = StringSplitter.split(value, "");
            if (stringTable[56].equals(key))
            {
                CollectionMonitorRules.setSecondaryAdditionalClasses(parts);
                if(!testMode)
                {
                    return;
                }
            }

            if (stringTable[38].equals(key))
            {
                CollectionMonitorRules.setPrimaryAdditionalTypes(parts);
                if(!testMode)
                {
                    return;
                }
            }

            if (stringTable[39].equals(key))
            {
                CollectionMonitorRules.setPrimaryAdditionalClasses(parts);
                if(!testMode)
                {
                    return;
                }
            }

            if (stringTable[47].equals(key))
            {
                CollectionMonitorRules.setSecondaryAdditionalTypes(parts);
                if(!testMode)
                {
                    return;
                }
            }

            if (stringTable[61].equals(key))
            {
                CollectionMonitorRules.setSecondaryUserClasses(parts);
                if(!testMode)
                {
                    return;
                }
            }

            if (stringTable[37].equals(key))
            {
                CollectionMonitorRules.setPrimaryUserTypes(parts);
                if(!testMode)
                {
                    return;
                }
            }

            if (stringTable[34].equals(key))
            {
                CollectionMonitorRules.setPrimaryUserClasses(parts);
                if(!testMode)
                {
                    return;
                }
            }

            if (stringTable[31].equals(key))
            {
                CollectionMonitorRules.setSecondaryUserTypes(parts);
                if(!testMode)
                {
                    return;
                }
            }

            if (stringTable[67].equals(key))
            {
                forceCollection = StringUtils.getBoolean(value, false);
                if(!testMode)
                {
                    return;
                }
            }

            if (stringTable[70].equals(key))
            {
	            // When the collection monitor has a tracker context, the setting goes to that
	            // context; otherwise the static default on MonitorContext is updated. In test mode
	            // both are updated.
	            MonitorContext context = CollectionMonitor.getCollectionTracker();
	            if(null != context)
	            {
		            context.apply(key, value);
                    if(testMode)
                    {
                        MonitorContext.disabled = StringUtils.getBoolean(value, false);
                    }
	            }
                else
                {
                    MonitorContext.disabled = StringUtils.getBoolean(value, false);
                }
                if(!testMode)
                {
                    return;
                }
            }

            if (stringTable[51].equals(key))
            {
	            MonitorContext context = CollectionMonitor.getCollectionTracker();
                if(null != context)
	            {
		            context.apply(key, value);
                    if(testMode)
                    {
                        MonitorContext.maxDepth = StringUtils.getInt(value, MonitorContext.maxDepth);
                    }
	            }
                else
                {
                    MonitorContext.maxDepth = StringUtils.getInt(value, MonitorContext.maxDepth);
                }
                if(!testMode)
                {
                    return;
                }
            }

            // Here a present context returns after apply, but only outside test mode; in every
            // other case the static maxFrames is set as well.
            if (stringTable[46].equals(key))
            {
	            MonitorContext context = CollectionMonitor.getCollectionTracker();
                if(null != context)
	            {
		            context.apply(key, value);
                    if(!testMode)
                    {
                        return;
                    }
	            }
                MonitorContext.maxFrames = StringUtils.getInt(value, MonitorContext.maxFrames);
            }

        }
        catch (Throwable t)
        {
            logger.error(stringTable[14] + value + stringTable[85] + key + stringTable[84]);
        }
    }

    /**
     * Expects exactly three parts: class name, mode and interval, and any other count logs a
     * warning. A blank class or mode, or a class name starting with the prefix at index 17, logs
     * and stops. The mode at index 10 is replaced by the one at index 18 before registration.
     */
    private void registerClassMonitor(String value)
    {
        if(StringUtils.isEmpty(value))
        {
            return;
        }

        try
        {
            String[] parts = StringSplitter.split(value, "");
            if(null == parts || parts.length != 3)
            {
                logger.warn(stringTable[12] + value + stringTable[16]);
                return;
            }

            String className = parts[0];
            String mode = parts[1];

            if (StringUtils.isEmpty(className) || StringUtils.isEmpty(mode))
            {
                logger.info(stringTable[15] + className + stringTable[20] + mode + stringTable[11]);
                return;
            }

            if (className.startsWith(stringTable[17]))
            {
                logger.info(stringTable[13]);
                return;
            }

            if (stringTable[10].equals(mode))
            {
                mode = stringTable[18];
            }

            // Integer.parseInt throws NumberFormatException for a non-numeric interval, which the
            // Throwable catch logs.
            int interval = Integer.parseInt(parts[2]);

            logger.info(stringTable[19] + className + stringTable[20] + mode + stringTable[9] + interval + stringTable[8]);
            monitorContext.getMemoryMonitor().addClassMonitor(className, mode, interval);

            if(!testMode)
            {
                return;
            }
            // Only test mode gets here after a successful registration, and it logs the same
            // warning used for a malformed value.
            logger.warn(stringTable[12] + value + stringTable[16]);
        }
        catch(Throwable ex)
        {
            logger.error(stringTable[14] + value + stringTable[7]);
        }
    }

    /**
     * Publishes an info-severity memory event stamped with the current time, a new properties
     * object and the message, tagged with the given subtype.
     */
    private void postEvent(String msg, String subType)
    {
        AgentEventData data = new AgentEventData(TimeUtil.now(),
                NotificationSeverity.INFO,
                EventType.MEMORY,
                CollectionUtil.newProperties(),
                msg);
        data.setSubType(subType);
        eventPublisher.publish(data);
    }

    /**
     * Builds a set from the split parts and removes it from, or adds it to, the memory manager's
     * tracked classes. In test mode only the first part goes into the set, and the remove case
     * then adds the set as well.
     */
    private void applyMemoryFilter(String value, boolean remove)
    {
        if(StringUtils.isEmpty(value))
        {
            return;
        }

        try
        {
            String[] parts = StringSplitter.split(value, "");
            Set set = new HashSet(parts.length);
            for(String part : parts)
            {
                set.add(part);
                if(testMode)
                {
                    break;
                }
            }



            if(remove)
            {
                memoryManager.removeTrackedClasses(set);
                if(!testMode)
                {
                    return;
                }
            }

            memoryManager.addTrackedClasses(set);
        }
        catch(Exception e)
        {
            logger.error(stringTable[0], e);
        }
    }

    /**
     * Requests one dump per part, each parsed as a long. A part that is not a number raises
     * NumberFormatException, which keeps the earlier requests and skips the rest.
     */
    private void requestCollection(String value)
    {
        if(StringUtils.isEmpty(value))
        {
            return;
        }

        try
        {
            String[] parts = StringSplitter.split(value, "");
            for(String part : parts)
            {
                monitorContext.getMemoryMonitor().requestDump(Long.parseLong(part), stringTable[73], 0L, -1L);
                if(testMode)
                {
                    return;
                }
            }
        }
        catch(Exception e)
        {
            logger.error(stringTable[72], e);
        }

    }

    /**
     * Uses the first part as the count and the second as the size, with CacheLimits values as
     * fallbacks. A single-part value throws ArrayIndexOutOfBoundsException, which the catch logs.
     */
    private void applyCounts(String value)
    {
        if(StringUtils.isEmpty(value))
        {
            return;
        }

        try
        {
            String[] parts = StringSplitter.split(value, "");
            if(null == parts || parts.length <= 0)
            {
                logger.warn(stringTable[3] + value + stringTable[2] + stringTable[4]);
                return;
            }

            int count = StringUtils.getInt(parts[0], CacheLimits.maxEntries);
            int size = StringUtils.getInt(parts[1], CacheLimits.maxSize);
            monitorContext.getMemoryMonitor().setCounts(count, size);

            if(!testMode)
            {
                return;
            }
            logger.warn(stringTable[3] + value + stringTable[2] + stringTable[4]);
        }
        catch (Throwable t)
        {
            logger.error(stringTable[1], t);
        }
    }

    /**
     * Splits the value into entries and each entry into a pair: a long first field and an int
     * second field multiplied by 1000. A pair of 7 and 30 therefore schedules a timed dump with 7
     * and 30000. One bad entry stops the loop and is logged, while entries before it stay
     * scheduled; second fields above 2147483 overflow the int product.
     */
    public void scheduleTimedDumps(String value)
    {
        if(StringUtils.isEmpty(value))
        {
            return;
        }

        try
        {
            String[] dumps = StringSplitter.split(value.trim(), "");
            for(String dump : dumps)
            {
                String[] pair = StringSplitter.split(dump.trim(), "");
                monitorContext.getMemoryMonitor().scheduleTimedDump(Long.parseLong(pair[0].trim()), stringTable[6], Integer.parseInt(pair[1].trim()) * 1000, -1L);
                if(testMode)
                {
                    return;
                }
            }
        }
        catch (Throwable t)
        {
            logger.error(stringTable[5], t);
        }
    }

    /**
     * Parses values the same way as scheduleTimedDumps but schedules expiring dumps, so a second
     * field of 5 becomes 5000.
     */
    public void scheduleExpiringDumps(String value)
    {
        if(StringUtils.isEmpty(value))
        {
            return;
        }

        try
        {
            String[] dumps = StringSplitter.split(value.trim(), "");
            for(String dump : dumps)
            {
                String[] pair = StringSplitter.split(dump.trim(), "");
                monitorContext.getMemoryMonitor().scheduleExpiringDump(Long.parseLong(pair[0].trim()), stringTable[86], Integer.parseInt(pair[1].trim()) * 1000, -1L);
                if(testMode)
                {
                    return;
                }
            }
        }
        catch (Throwable t)
        {
            logger.error(stringTable[87], t);
        }
    }

    /**
     * Runs once at class initialization, before any method can use the table, the config keys or
     * the logger. The table is assigned to stringTable only after all 88 slots are filled.
     */
    static
    {
        String[] t = new String[88];
        memoryConfigKey = charsToString(stringToChars(""));
        extraConfigKey = charsToString(stringToChars(""));
        operationsConfigKey = charsToString(stringToChars(""));


        t[0] = charsToString(stringToChars(""));
        t[1] = charsToString(stringToChars(""));
        t[2] = charsToString(stringToChars(""));
        t[3] = charsToString(stringToChars(""));
        t[4] = charsToString(stringToChars(""));
        t[5] = charsToString(stringToChars(""));
        t[6] = charsToString(stringToChars(""));
        t[7] = charsToString(stringToChars(""));
        t[8] = charsToString(stringToChars(""));
        t[9] = charsToString(stringToChars(""));
        t[10] = charsToString(stringToChars(""));
        t[11] = charsToString(stringToChars(""));
        t[12] = charsToString(stringToChars(""));
        t[13] = charsToString(stringToChars(""));
        t[14] = charsToString(stringToChars(""));
        t[15] = charsToString(stringToChars(""));
        t[16] = charsToString(stringToChars(""));
        t[17] = charsToString(stringToChars(""));
        t[18] = charsToString(stringToChars(""));
        t[19] = charsToString(stringToChars(""));
        t[20] = charsToString(stringToChars(""));
        t[21] = charsToString(stringToChars(""));
        t[22] = charsToString(stringToChars(""));
        t[23] = charsToString(stringToChars(""));
        t[24] = charsToString(stringToChars(""));
        t[25] = charsToString(stringToChars(""));
        t[26] = charsToString(stringToChars(""));
        t[27] = charsToString(stringToChars(""));
        t[28] = charsToString(stringToChars(""));
        t[29] = charsToString(stringToChars(""));
        t[30] = charsToString(stringToChars(""));
        t[31] = charsToString(stringToChars(""));
        t[32] = charsToString(stringToChars(""));
        t[33] = charsToString(stringToChars(""));
        t[34] = charsToString(stringToChars(""));
        t[35] = charsToString(stringToChars(""));
        t[36] = charsToString(stringToChars(""));
        t[37] = charsToString(stringToChars(""));
        t[38] = charsToString(stringToChars(""));
        t[39] = charsToString(stringToChars(""));
        t[40] = charsToString(stringToChars(""));
        t[41] = charsToString(stringToChars(""));
        t[42] = charsToString(stringToChars(""));
        t[43] = charsToString(stringToChars(""));
        t[44] = charsToString(stringToChars(""));
        t[45] = charsToString(stringToChars(""));
        t[46] = charsToString(stringToChars(""));
        t[47] = charsToString(stringToChars(""));
        t[48] = charsToString(stringToChars(""));
        t[49] = charsToString(stringToChars(""));
        t[50] = charsToString(stringToChars(""));
        t[51] = charsToString(stringToChars(""));
        t[52] = charsToString(stringToChars(""));
        t[53] = charsToString(stringToChars(""));
        t[54] = charsToString(stringToChars(""));
        t[55] = charsToString(stringToChars(""));
        t[56] = charsToString(stringToChars(""));
        t[57] = charsToString(stringToChars(""));
        t[58] = charsToString(stringToChars(""));
        t[59] = charsToString(stringToChars(""));
        t[60] = charsToString(stringToChars(""));
        t[61] = charsToString(stringToChars(""));
        t[62] = charsToString(stringToChars(""));
        t[63] = charsToString(stringToChars(""));
        t[64] = charsToString(stringToChars(""));
        t[65] = charsToString(stringToChars(""));
        t[66] = charsToString(stringToChars(""));
        t[67] = charsToString(stringToChars(""));
        t[68] = charsToString(stringToChars(""));
        t[69] = charsToString(stringToChars(""));
        t[70] = charsToString(stringToChars(""));
        t[71] = charsToString(stringToChars(""));
        t[72] = charsToString(stringToChars(""));
        t[73] = charsToString(stringToChars(""));
        t[74] = charsToString(stringToChars(""));
        t[75] = charsToString(stringToChars(""));
        t[76] = charsToString(stringToChars(""));
        t[77] = charsToString(stringToChars(""));
        t[78] = charsToString(stringToChars(""));
        t[79] = charsToString(stringToChars(""));
        t[80] = charsToString(stringToChars(""));
        t[81] = charsToString(stringToChars(""));
        t[82] = charsToString(stringToChars(""));
        t[83] = charsToString(stringToChars(""));
        t[84] = charsToString(stringToChars(""));
        t[85] = charsToString(stringToChars(""));
        t[86] = charsToString(stringToChars(""));
        t[87] = charsToString(stringToChars(""));
        stringTable = t;



        logger = Logger.getLogger(charsToString(stringToChars("")));
    }

    /**
     * Turns the constant into a mutable char array for charsToString; a one-character constant is
     * first XORed with 'n'.
     */
    private static char[] stringToChars(String value)
    {


        char[] chars = value.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 'n';
        return chars;
    }

    // decodes a string constant by XOR with a key that repeats every five characters
    private static String charsToString(char[] chars)
    {


        for (int i = 0, len = chars.length; i < len; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 94;
                    break;
                case 2:
                    key = 127;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 110;
                    break;
            }
            chars[i] ^= key;
        }
        // Interning makes equal results share one String instance, though the comparisons above
        // still use equals.
        return new String(chars).intern();
    }
}
