/*
 * Keeps a bounded registry of live application objects and named cache entries for memory
 * diagnostics, and turns their size changes into metrics. trackObject and addRecord admit objects:
 * each gets a key from the first ObjectGrabberHandler bound to the intercepted method. It is then
 * staged per key in objectsByKey until a handle exists for that key, after which MEMORY objects go
 * to trackedObjectsById. addEntry and putEntry hold named entries under count limits and evict the
 * key that the recency managers hand back. The constructor schedules two tasks that receive the
 * monitor, and package-level static accessors expose its private maps to code in this package.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernelSpi;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationLookup;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandler;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.MonitorTask;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CacheLimits;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.ContentDumper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorReportClient;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodDataExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricsStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.agent.util.ConcurrentStringMap;
import com.fenvetra.ee.agent.util.LongKeyMap;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.memory.MemoryConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;
import com.fenvetra.ee.util.SizeTracker;
import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.ee.util.javaspecific.BasicCounter;
import com.fenvetra.ee.util.memory.AdvancedMemoryCalculator;
import com.fenvetra.ee.util.memory.MemoryCalculatorFactory;
import com.fenvetra.ee.util.memory.MemoryLogger;
import com.fenvetra.ee.util.memory.MemoryMonitor;
import com.fenvetra.ee.util.memory.MemoryProvider;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.reflect.ClassInfoUtil;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.spi.Timestamp;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Updates that span several maps are not atomic. Only the recency managers are guarded, by
 * synchronizing on the manager objects themselves.
 */
public class MemoryObjectMonitor implements ObjectRegistry {

    /**
     * Starting value of maxTrackedObjects, the bound on idsByKey that addEntry checks.
     */
    public static final int defaultCapacity = 200;
    /**
     * Starting value of maxEntriesPerKey, the per-key cap on staged or tracked objects in
     * putRecord.
     */
    public static final int defaultSecondaryLimit = 50;
    /**
     * Bound on entriesByKey, used by putEntry through metricLimit.
     */
    public static final int defaultTertiaryLimit = 50;

    /**
     * Not final, so a change made before construction is picked up as each new monitor's
     * maxObjects.
     */
    public static int defaultMaxObjects = 250;

    /**
     * Used by the constructor as both the first delay and the period of the cleanup task.
     */
    private final int cleanupInitialDelay = 10; // seconds
    /**
     * Period of the report task, whose first run is five seconds later than one period (65
     * seconds).
     */
    private final int cleanupPeriod = 60; // seconds

    /**
     * Volatile so a new value from setMaxTrackedObjects is seen by threads already in addEntry.
     * Lowering it evicts nothing at once; it only changes the next capacity check.
     */
    private volatile int maxTrackedObjects = defaultCapacity;
    private final int collectionLimit = defaultSecondaryLimit;
    private final int metricLimit = defaultTertiaryLimit;
    /**
     * putRecord rejects a record once the list for its key holds this many objects, for both the
     * staged list and the handled list.
     */
    private int maxEntriesPerKey = defaultSecondaryLimit;

    /**
     * isAtCapacity compares objectKeys.size() against this value, so it caps the identity-keyed
     * object cache.
     */
    private int maxObjects = defaultMaxObjects;


    /**
     * updateConfiguration sets this counter to 1, and getTimer hands it out to package code.
     */
    private final Counter timer = new BasicCounter(0);

    // Encoded literals, decoded at class load
    private static final String[] stringTable = {
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored("")),
        xorToString(toCharArrayXored(""))
    };

    private static final Logger logger = Logger.getLogger(xorToString(toCharArrayXored("")));
    private static final Logger memoryLogger = Logger.getLogger(xorToString(toCharArrayXored("")));
    /**
     * Reads stringTable[51], which works only because stringTable is declared above: static
     * initialisers run in textual order, so the array is already filled.
     */
    private static final AgentLogger logAdapter = new LoggerAdapter(Logger.getLogger(stringTable[51]));

    // Abstracted, generic object cache
    private final BoundedCache<Object, String> objectKeys =
        new BoundedCache<Object, String>(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS, 500,
            com.fenvetra.ee.util.collections.bounded.BoundedPolicy.DEFAULT,
            stringTable[34], stringTable[29]);

    // Memory object specific caches
    private final ConcurrentStringMap<Long, SizeTracker> sizeTrackers =
        new ConcurrentStringMap<Long, SizeTracker>(500, stringTable[34], stringTable[33]);

    // Both Memory and Collections need to maintain
    // lists of tracked objects and scanned field info
    // differentiate the content and lifecycle
    // with the diagnostic data type
    private final ConcurrentStringMap<Long, com.fenvetra.ee.util.collections.ObjectList<Object>> trackedObjectsById =
        new ConcurrentStringMap<Long, com.fenvetra.ee.util.collections.ObjectList<Object>>(500, stringTable[34], stringTable[30]);

    /**
     * Maps a record id to a second ComponentId, read by getFieldInfoId and getRelatedId.
     * removeRecord drops the mapping only for MEMORY records.
     */
    private final ConcurrentStringMap<Long, ComponentId> fieldInfoById =
        new ConcurrentStringMap<Long, ComponentId>(500, stringTable[34], stringTable[35]);

    // Generic Structures
    private final ConcurrentStringMap<Long, CacheEntryInfo> entriesById =
        new ConcurrentStringMap<Long, CacheEntryInfo>(500, stringTable[34], stringTable[40]);

    /**
     * Numeric-id view of records. removeRecords walks a key snapshot of it, and
     * reportMemoryMetrics looks up each size tracker's record type here.
     */
    private final ConcurrentStringMap<Long, MonitoredObject> recordsById =
        new ConcurrentStringMap<Long, MonitoredObject>(500, stringTable[34], stringTable[32]);

    // Caches for quick lookup by key
    private final ConcurrentStringMap<String, ComponentId> handlesByKey =
        new ConcurrentStringMap<String, ComponentId>(500, stringTable[34], stringTable[39]);

    /**
     * Entry name to id. addEntry treats presence as "already tracked" and compares its size with
     * maxTrackedObjects to decide whether to evict.
     */
    private final ConcurrentStringMap<String, ComponentId> idsByKey =
        new ConcurrentStringMap<String, ComponentId>(500, stringTable[34], stringTable[38]);

    // Recently used keys
    private final MBeanManager<String, Object> recentKeys = new MBeanManager<String, Object>();
    /**
     * Recency order for entriesByKey keys. Every put or poll on it happens inside
     * synchronized(recentDetailKeys), so eviction and insertion form one step for putEntry
     * callers.
     */
    private final MBeanManager<String, Object> recentDetailKeys = new MBeanManager<String, Object>();

    // Tracked objects per key, before a handle exists for the key
    private final ConcurrentStringMap<String, com.fenvetra.ee.util.collections.ObjectList<Object>> objectsByKey =
        new ConcurrentStringMap<String, com.fenvetra.ee.util.collections.ObjectList<Object>>(500, stringTable[34], stringTable[37]);

    /**
     * Holds the first record seen for each app key: putRecord uses putIfAbsent, so later records
     * with the same key never replace it.
     */
    private final ConcurrentStringMap<String, MonitoredObject> recordsByKey =
        new ConcurrentStringMap<String, MonitoredObject>(500, stringTable[34], stringTable[36]);


    /**
     * Named entries, kept at or below metricLimit by putEntry's eviction branch.
     */
    private final ConcurrentStringMap<String, CacheEntryInfo> entriesByKey =
        new ConcurrentStringMap<String, CacheEntryInfo>(500, stringTable[34], stringTable[41]);

    // Per-record timestamps used for duration reporting
    private final Map<Long, Timestamp> timestamps =
        new LongKeyMap<Timestamp>(500, stringTable[34], stringTable[31]);

    //Services
    private final IConfigurationChannel configChannel;
    /**
     * trackObject asks it for the interceptor bindings of a method id to find the
     * ObjectGrabberHandler that keys the object.
     */
    private final InstrumentationLookup instrumentationRegistry;
    /**
     * Built with the ADVANCED calculator type, which is what lets setExcludedClasses and
     * setExcludedMethods cast its calculator to AdvancedMemoryCalculator.
     */
    private final MemoryMonitor memoryManager;
    /**
     * Created from the configuration channel in the constructor and stopped in stop().
     */
    private final ErrorReportClient reporter;
    /**
     * Starts at 1, and updateConfiguration resets it to 1. Other values come only through
     * setState.
     */
    private int state = 1;
    private final Scheduler scheduler;
    /**
     * Wraps the kernel's memory service and is passed into the MemoryMonitor, so it must be built
     * before memoryManager.
     */
    private final MemoryProvider memoryProvider;

    //Sub-components
    private final MonitorTask reportPolicy;
    /**
     * Null until setContentDumper is called, so readers through getOperations must allow for null.
     */
    private ContentDumper operations;
    /**
     * Volatile because other threads read it through isStopped. stop and start are the only
     * writers.
     */
    private volatile boolean stopped = false;

    // Coordination Stuff
    private final Object placeholder = new Object();
    /**
     * Concurrent set of class names. When it is empty, trackObject accepts any class; otherwise
     * the object's runtime class name must be listed.
     */
    private final Set<String> trackedClasses = java.util.Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<String, Boolean>());
    /**
     * Counts capacity hits between info logs in isAtCapacity. It is reset to 0 after every
     * hundredth hit.
     */
    private volatile int logSkipCount = 0;

    public MemoryObjectMonitor(IConfigurationChannel configChannel,
                               Scheduler scheduler, InstrumentationLookup instrumentationRegistry,
                               AgentKernelSpi kernel,
                               MonitorTask reportPolicy) {
        // debugFlag is read once here. The same value decides the toggle at the end of the
        // constructor.
        int flag = debugFlag;

        this.configChannel = configChannel;
        this.instrumentationRegistry = instrumentationRegistry;

        // Built first because the MemoryMonitor below takes it as an argument.
        this.memoryProvider = new AgentMemoryProvider((kernel.getAgentContext().getMemoryService()));
        LoggerAdapter memoryLogAdapter = new LoggerAdapter(memoryLogger);
        MemoryLogger localLogger = new MemoryLogger(memoryLogAdapter, kernel.getAgentConfiguration().getLogsDir());
        // The log adapter and the MemoryLogger share memoryLogger, so calculator output and memory
        // logs go to the same logger.
        this.memoryManager = new MemoryMonitor(kernel.getAgentServices(), memoryLogAdapter,
                MemoryCalculatorFactory.CalculatorType.ADVANCED, localLogger, memoryProvider);

        this.reporter = new ErrorReportClient(configChannel);

        this.scheduler = scheduler;
        // The cleanup task runs first after 10 seconds and then every 10 seconds, because
        // cleanupInitialDelay is passed as both delay and period.
        this.scheduler.scheduleAtFixedRate(new CleanupTask(this, this),
                cleanupInitialDelay, cleanupInitialDelay, AgentTimeUnit.SECONDS);

        // The report task first runs after 65 seconds (60 + 5) and then every 60 seconds.
        this.scheduler.scheduleAtFixedRate(new PeriodicReportTask(this, this),
                cleanupPeriod + 5, cleanupPeriod,
                AgentTimeUnit.SECONDS);

        this.reportPolicy = reportPolicy;

        // Each construction with a non-zero flag flips the shared switch, so two such
        // constructions leave it as it was.
        if (flag != 0) {
            AFastMethodInterceptor.debugSwitch = !AFastMethodInterceptor.debugSwitch;
        }
    }

    /**
     * The flag is set before the maps are emptied, so code that checks isStopped sees the stop
     * first. trackedClasses and both recency managers keep their contents.
     */
    public void stop() {
        this.stopped = true;

        reporter.stop();
        recordsById.clear();
        trackedObjectsById.clear();
        fieldInfoById.clear();

        timestamps.clear();
        sizeTrackers.clear();

        objectKeys.clear();

        entriesById.clear();
        recordsById.clear();

        idsByKey.clear();
        handlesByKey.clear();
        entriesByKey.clear();
        objectsByKey.clear();
        recordsByKey.clear();
    }

    /**
     * Like the setters that follow, it forwards straight to the memory manager's calculator and
     * keeps no copy here.
     */
    public void setCallDepth(int callDepth) {
        this.memoryManager.getCalculator().setCallDepth(callDepth);
    }

    public void setTimeLimitInMins(int timeLimitInMins) {
        this.memoryManager.getCalculator().setTimeLimitInMins(timeLimitInMins);
    }

    public void setExcludedClasses(Set<String> excludedClasses) {
        ((AdvancedMemoryCalculator) this.memoryManager.getCalculator()).setExcludedClasses(excludedClasses);
    }

    public void setExcludedMethods(Set<String> excludedMethods) {
        ((AdvancedMemoryCalculator) this.memoryManager.getCalculator()).setExcludedMethods(excludedMethods);
    }

    /**
     * Only clears the flag: the maps emptied by stop stay empty and the scheduled tasks are not
     * scheduled again.
     */
    public void start() {
        this.stopped = false;
    }

    public void setContentDumper(ContentDumper dumper) {
        this.operations = dumper;
    }

    //dynamic config update
    public void updateConfiguration(MemoryConfiguration memoryConfig) {
        this.state = 1;
        timer.setValue(1);

    }



    /**
     * Takes effect at the next addEntry capacity check. Entries already held are not trimmed.
     */
    public void setMaxTrackedObjects(int capacity) {
        this.maxTrackedObjects = capacity;
    }

    public void setMaxEntriesPerKey(int capacity) {
        this.maxEntriesPerKey = capacity;
    }

    /**
     * Raising or lowering this changes isAtCapacity at once, which gates trackObject and
     * addRecord.
     */
    public void setMaxObjects(int cacheSize) {
        this.maxObjects = cacheSize;
    }

    public void setMemoryInterval(int maxAge) {
        this.memoryManager.getCalculator().setMaxAge(maxAge);
    }

    public void setMemoryLimit(int threshold) {
        this.memoryManager.getCalculator().setThreshold(threshold);
    }

    /**
     * Once any name is added, trackObject rejects objects of every class not in the set.
     */
    public void addTrackedClasses(Set<String> classNames) {
        trackedClasses.addAll(classNames);
    }

    public void removeTrackedClasses(Set<String> classNames) {
        trackedClasses.removeAll(classNames);
    }

    /**
     * Delegates to addEntry; like it, this returns true on every path.
     */
    public boolean trackEntry(CacheEntryInfo entry) {
        return addEntry(entry);
    }

    public Long getIdForObject(Object object) {
        return getObjectId(object);
    }

    /**
     * Boxes the id and looks it up in fieldInfoById, so it returns null when no mapping exists.
     */
    public Long getRelatedId(long recordId) {
        return getFieldInfoId(Long.valueOf(recordId));
    }

    /**
     * clearEntries runs first, while entriesById still holds the entries whose handle keys it must
     * remove from handlesByKey. Unlike stop, this leaves the reporter running and the stopped flag
     * unchanged.
     */
    public void clear() {
        clearEntries();
        recordsById.clear();
        recordsByKey.clear();
        objectsByKey.clear();
        handlesByKey.clear();
        objectKeys.clear();
        trackedObjectsById.clear();
        fieldInfoById.clear();
        sizeTrackers.clear();
        timestamps.clear();
    }

    //CACHE ADDITION
    public boolean addEntry(CacheEntryInfo entry) {
        String key = entry.name;
        // A non-null id means the name is already tracked: only recency and timing are refreshed.
        ComponentId id = idsByKey.get(key);

        //Already tracked: refresh recency and report the times
        if (id != null) {
            if (logger.isDebugEnabled()) {
                logger.debug(stringTable[42] + entry);
            }
            // Touching the key marks it most recent, so it is not the next one polled as eldest
            // when the cache is full.
            synchronized (recentKeys) {
                recentKeys.put(key, placeholder);
            }
            // Start and end times go to the shared metrics store under the TRACKED_OBJECT type,
            // keyed by the entry's numeric id.
            metricsStore().reportStartTime(ApplicationDiagnosticDataType.TRACKED_OBJECT, id.getId().longValue(),
                    entry.startTime);
            metricsStore().reportEndTime(ApplicationDiagnosticDataType.TRACKED_OBJECT, id.getId().longValue(),
                    entry.endTime);
            return true;
        }else if(idsByKey.size() >= maxTrackedObjects){
            //Cache at capacity
            if(logger.isDebugEnabled()){
                logger.debug(stringTable[45] +
                        maxTrackedObjects + stringTable[46]);
            }
            String originalAdd = null;
            ComponentId originalId = null;
            // The size is checked again under the lock because another thread may have evicted or
            // inserted since the idsByKey size check.
            synchronized (recentKeys){
                //Double-check
                if(recentKeys.size() >= maxTrackedObjects){
                    try{
                        // The new key is put before the eldest is polled, so with a full manager
                        // the key handed back is an older one, not the one just added.
                        recentKeys.setLocked(true); // lock it
                        recentKeys.put(key, placeholder);
                        originalAdd = recentKeys.pollEldestKey();
                    }finally{
                        recentKeys.unlock();
                    }
                    if(originalAdd != null){
                        // Only the polled key's id mapping is removed here. Its entry and metrics
                        // are dropped after the lock is released.
                        originalId = idsByKey.remove(originalAdd);
                    }
                }
            }
            if(logger.isDebugEnabled()){
                if(null != originalId){
                    logger.debug(stringTable[47] +
                            originalAdd + stringTable[44] + originalId +
                            stringTable[43]);
                }
            }
            // Removes the evicted id's entry, tracked-object list and TRACKED_OBJECT metrics so
            // none of them outlive the key.
            if(null != originalId){
                entriesById.remove(originalId.getId());
                trackedObjectsById.remove(originalId.getId());
                metricsStore().removeMetrics(ApplicationDiagnosticDataType.TRACKED_OBJECT,
                        originalId.getId().longValue());
                metricsStore().resetMetrics( ApplicationDiagnosticDataType.TRACKED_OBJECT,
                        originalId.getId().longValue());
            }
            //Add if we know we're not in the cache (not atomic)
            return putEntry(entry);
        }else{
            //Add if we know we're not in the cache (not atomic)
            return putEntry(entry);
        }
    }

    //BOUNDED CACHE
    //Keeps at most metricLimit entries; when full, the key handed back by recentDetailKeys is evicted
    private boolean putEntry(CacheEntryInfo entry){
        String originalAdd = null;
        CacheEntryInfo origEntry = null;

        String key = entry.name;
        // There are three cases: a new key with room, a new key at metricLimit (evict one), and an
        // existing key (replace in place). All of them refresh the key in recentDetailKeys.
        if(!entriesByKey.containsKey(key)){
            if(entriesByKey.size() >= metricLimit){
                if(logger.isDebugEnabled()){
                    logger.debug(stringTable[26]);
                }
                synchronized (recentDetailKeys){
                    // The size is checked again under the lock. If the manager has fewer keys than
                    // metricLimit even though entriesByKey is full, the entry is simply added.
                    if(recentDetailKeys.size() >= metricLimit){
                        try{
                            recentDetailKeys.setLocked(true);
                            recentDetailKeys.put(key, placeholder);
                            // With metricLimit at 50 and 50 keys held, putting the new key and
                            // polling the eldest leaves 50 keys. The polled key's entry is removed
                            // and the new one is stored in its place.
                            originalAdd = recentDetailKeys.pollEldestKey();
                        }finally{
                            recentDetailKeys.unlock();
                        }
                        if(originalAdd != null){
                            origEntry = entriesByKey.remove(originalAdd);
                            //replace or create new entry based on whether there was an eviction
                            entriesByKey.put(key, entry); //replace old key
                        }
                    }else{
                        //add new
                        entriesByKey.put(key, entry);
                        recentDetailKeys.put(key, placeholder);
                    }
                }
                if(logger.isDebugEnabled()){
                    if(null != origEntry){
                        logger.debug(stringTable[28] +
                                originalAdd + stringTable[25]);
                    }
                }
                // Logged after the lock is released, on this path and on the two below.
                logger.info(stringTable[27] + entry);
            }else{
                synchronized (recentDetailKeys){
                    //just add
                    entriesByKey.put(key, entry);
                    recentDetailKeys.put(key, placeholder);
                }
                logger.info(stringTable[27] + entry);
            }
        }else{
            synchronized (recentDetailKeys){
                //else replace
                entriesByKey.put(key, entry);
                recentDetailKeys.put(key, placeholder);
            }
            logger.info(stringTable[27] + entry);
        }
        // Returns true on every path.
        return true;
    }

    //MEMORY CACHE IMPLEMENTATION (METHOD-LEVEL DETAIL)
    public boolean trackObject(Object object, int methodId,
                                ApplicationDiagnosticDataType objType) {
        // The class filter is checked before capacity, so filtered objects never count toward the
        // logging done in isAtCapacity.
        if (!trackedClasses.isEmpty() && !trackedClasses.contains(object.getClass().getName())) {
            return false;
        }
        //skip while the object cache is full
        if (isAtCapacity()) {
            //report that we didn't do anything
            return false;
        }

        //see if we're already put
        if (objectKeys.containsKey(object)) {
            if (logger.isTraceEnabled()) {
                logger.trace(stringTable[7] +
                        ReflectionHelper.getSimpleName(object.getClass()) + stringTable[3]);
            }
            //ok
            return true;
        }

        InterceptorBinding[] interceptors =
                instrumentationRegistry.getMethodInstrumentation(methodId).getBindings();
        // Only the first ObjectGrabberHandler among the bindings is used, because it returns from
        // inside the loop. A non-zero debugFlag stops the scan after the first binding whatever
        // its type.
        for (InterceptorBinding interceptor : interceptors) {
            InterceptorHandler handler = interceptor.getHandler();
            if (handler instanceof ObjectGrabberHandler) {
                ObjectGrabberHandler grabber = (ObjectGrabberHandler) handler;
                ObjectDataTransformer dataTransformer = grabber.getDataTransformer();
                String appKey = MethodDataExtractor.transformToString(object, dataTransformer);
                // An empty transformed key falls back to the class name, so every object of that
                // class shares one key and one per-key limit.
                if (StringUtils.isEmpty(appKey)) {
                    logger.info(stringTable[2] + object.getClass() +
                            stringTable[4] +
                            dataTransformer.getTransformerType() + stringTable[5]);
                    //fallback to default
                    appKey = ClassInfoUtil.getClassName(object.getClass());
                }
                //memory key only
                String memoryKey = appKey;

                //repackage and send
                Map<String, String> tags =
                        new HashMap<String, String>(2, 1.0f);
                tags.put(stringTable[6], stringTable[1]);

                // The tag holds the current time as a decimal string at the moment the record is
                // built.
                tags.put(stringTable[0],
                        Long.toString(TimeUtil.now()));
                MonitoredObject record =
                        new MonitoredObject(object, appKey, memoryKey,
                                grabber.getTrackingSettings(), tags, grabber.getTrackingDescriptor(),
                                ApplicationDiagnosticDataType.MEMORY);
                // The record is always of type MEMORY here, so once a handle exists for its key,
                // putRecord adds the object to that handle's tracked list.
                return putRecord(record);
            }
            if (debugFlag != 0) {
                break;
            }
        }

        return false;
    }



    //Common cache limits tracking to prevent overloads
    public boolean isAtCapacity() {
        // Hits 1 to 99 log only at debug level. The hundredth logs at info level and resets the
        // counter, so info output is one line per 100 rejected calls. Every hit is also recorded
        // in CacheLimits.
        if(objectKeys.size() >= maxObjects){
            if(logger.isDebugEnabled()){
                logger.debug(stringTable[8] + objectKeys.size() +
                        stringTable[9]);
            }
            logSkipCount++;
            if(logSkipCount % 100 == 0){
                logger.info(stringTable[8] + objectKeys.size() +
                        stringTable[9]);
                logSkipCount = 0;
            }
            CacheLimits.getInstance().recordLimitReached();
            return true;
        }
        return false;
    }

    /**
     * Same capacity gate as trackObject, but it skips the class filter and the handler lookup
     * because the caller supplies a built record.
     */
    public boolean addRecord(MonitoredObject record) {
        if(isAtCapacity()){
            return false;
        }
        return putRecord(record);
    }

    /**
     * A key counts as known once it has a staged record or a handle.
     */
    public boolean isKnownKey(String key) {
        return recordsByKey.get(key) != null || handlesByKey.get(key) != null;
    }

    private boolean putRecord(MonitoredObject record) {
        //Nothing to track without the object itself
        if (null == record.getObject()) {
            return false;
        }

        String key = record.getAppKey();

        //See if we already have generated a lighter representation of the object
        //to conserve memory
        ComponentId id = handlesByKey.get(key);
        // With no handle yet, objects are staged per key in objectsByKey. With a handle, the
        // record's type decides where the object goes.
        if (null == id) {

            com.fenvetra.ee.util.collections.ObjectList<Object> thisTypeMaxedOutScans = objectsByKey.get(key);
            // With maxEntriesPerKey at 50, a list of 50 rejects the object, while a list of 49
            // accepts it and reaches 50.
            if (thisTypeMaxedOutScans != null &&
                    thisTypeMaxedOutScans.size() >= maxEntriesPerKey) {
                //dump this scan
                logger.info(stringTable[13] +
                        thisTypeMaxedOutScans.size() +
                        stringTable[11] +
                        key + stringTable[14] +
                        record + stringTable[15]);
                return false;
            } else {
                //Cache the representative object
                if (recordsByKey.putIfAbsent(key, record) == null) {
                    //Log that we added to the cache
                    logger.info(stringTable[16] +
                            record + "");
                }
                //init internal entry for that key
                com.fenvetra.ee.util.collections.ObjectList<Object> ins =
                        new com.fenvetra.ee.util.collections.ObjectList<Object>();
                // putIfAbsent followed by get makes threads racing on the same key add to one
                // shared list instead of each installing its own.
                objectsByKey.putIfAbsent(key, ins);
                //add it
                com.fenvetra.ee.util.collections.ObjectList<Object> scans = objectsByKey.get(key);
                return null != scans && scans.add(record.getObject());
            }
        } else{
            // Only MEMORY records add to a handle's tracked list. COLLECTIONS records and any
            // other type are logged and rejected.
            if(record.getDataType() ==
                    ApplicationDiagnosticDataType.MEMORY){
                com.fenvetra.ee.util.collections.ObjectList<Object> maxedOutScans =
                        trackedObjectsById.get(id.getId());
                // The tracked list for the handle id is used directly, so it has to exist in
                // trackedObjectsById once the handle does.
                if(maxedOutScans.size() >= maxEntriesPerKey){
                    //dump this scan
                    logger.info(stringTable[13] +
                            maxedOutScans.size() +
                            stringTable[11] +
                            key + stringTable[14] +
                            record + stringTable[15]);
                    return false;
                } else{
                    maxedOutScans.add(record.getObject());
                    return true;
                }
            } else if(record.getDataType() ==
                    ApplicationDiagnosticDataType.COLLECTIONS){
                //collections already have a handle: ignore the new record
                logger.info(stringTable[17] + id +
                        stringTable[12] +
                        record + "");
                // With a non-zero debugFlag the code falls through to the generic log below and
                // still returns false.
                if (debugFlag == 0)
                    return false;
            }
            logger.info(stringTable[10] + record);
            return false;
        }
    }

    /**
     * Looked up on each call, not cached, so it always uses the current transaction monitor's
     * store.
     */
    private MetricsStore metricsStore() {
        return TransactionMonitorService.getTransactionMonitor().getMetricsStore();
    }

    /**
     * Two lookups: object identity to key through objectKeys, then key to handle id through
     * handlesByKey. Returns null when the object is unknown.
     */
    public Long getObjectId(Object obj) {
        String id = objectKeys.get(obj);
        if (null != id) {
            return handlesByKey.get(id).getId();
        }
        return null;
    }

    public CacheEntryInfo findEntry(long entryId) {
        return entriesById.get(entryId);
    }

    public MonitoredObject findRecord(long recordId) {
        return recordsById.get(recordId);
    }

    public void clearCollections() {
        removeRecords(ApplicationDiagnosticDataType.COLLECTIONS);
    }

    /**
     * Handle keys are removed for each entry still in entriesById before that map is cleared;
     * otherwise the handles would remain with no entry behind them.
     */
    public void clearEntries() {
        idsByKey.clear();
        entriesByKey.clear();
        // Iterates a snapshot, so entries added meanwhile are not visited. A non-zero debugFlag
        // stops after the first id.
        for (Long id : entriesById.keySnapshot()) {
            CacheEntryInfo entry = entriesById.get(id);
            if(null != entry){
                handlesByKey.remove(entry.getHandleKey());
            }
            if (debugFlag != 0) {
                break;
            }
        }
        entriesById.clear();
    }

    public void clearMemory() {
        removeRecords(ApplicationDiagnosticDataType.MEMORY);
    }

    /**
     * Visits a snapshot of record ids and leaves records of other types in place. A non-zero
     * debugFlag stops after the first id.
     */
    public void removeRecords(ApplicationDiagnosticDataType typeToRemove) {
        for (Long id : recordsById.keySnapshot()) {
            removeRecord(typeToRemove, id);
            if (debugFlag != 0) {
                break;
            }
        }
    }

    /**
     * Does nothing unless the record's type matches, so the same id can be passed for any type.
     * For a match, every per-id structure is cleared, and each object in its tracked list is
     * dropped from objectKeys.
     */
    private void removeRecord(ApplicationDiagnosticDataType type, Long id) {
        MonitoredObject record = recordsById.get(id);
        if (record.getDataType() == type) {
            handlesByKey.remove(record.getMemoryKey());
            recordsById.remove(id);
            timestamps.remove(id);
            if (type == ApplicationDiagnosticDataType.MEMORY) {
                fieldInfoById.remove(id);
            }

            sizeTrackers.remove(id);
            com.fenvetra.ee.util.collections.ObjectList<Object> collections =
                    trackedObjectsById.remove(id);
            if (collections != null && collections.size() > 0) {
                for (Object object : collections.items()) {
                    objectKeys.remove(object);
                    if (debugFlag != 0) {
                        break;
                    }
                }
            }
        }
    }

    //----------------------
    //DUMMY METHOD
    public void touch(Object ref) {
        //noop
    }

    /**
     * Same lookup as findRecord.
     */
    public MonitoredObject getRecord(long timestampToObjectKey) {
        return recordsById.get(timestampToObjectKey);
    }

    /**
     * True only when a list exists for the id and holds at least one object.
     */
    public boolean hasTrackedObjects(long timestampToListKey) {
        return (trackedObjectsById.get(timestampToListKey) != null &&
                !(trackedObjectsById.get(timestampToListKey).size() <= 0));
    }

    public CacheEntryInfo getEntry(long entryId) {
        return entriesById.get(entryId);
    }

    /**
     * Returns null when the name has no id, the same as getFieldInfoId for unknown record ids.
     */
    public Long getIdForKey(String refId) {
        ComponentId id = idsByKey.get(refId);
        if (null == id) {
            return null;
        }
        return id.getId();
    }

    public Long getFieldInfoId(Long recordId) {
        ComponentId id = fieldInfoById.get(recordId);
        if (null == id) {
            return null;
        }
        return id.getId();
    }

    public int getState() {
        return this.state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Only trackers whose record is MEMORY are reported, and only when the aggregator value is
     * positive, so a zero reading never reaches recordSize.
     */
    void reportMemoryMetrics() {
        for (Long id : sizeTrackers.keySnapshot()) {
            //this is a memory-only call
            if (recordsById.get(id).getDataType() == ApplicationDiagnosticDataType.MEMORY) {
                MetricAggregator aggregator =
                        metricsStore().getAggregator( ApplicationDiagnosticDataType.MEMORY, id.longValue());
                if (aggregator.getValue() > 0) {
                    recordSize(ApplicationDiagnosticDataType.MEMORY,
                            id.longValue(), aggregator.getValue());
                }
            }
            if (debugFlag != 0) {
                break;
            }
        }
    }


    /**
     * Does nothing without a tracker for the id. Otherwise the tracker is updated with the time
     * and size, its event value picks the increase or no-increase log, and that value is always
     * sent to the metrics store.
     */
    void recordSize(ApplicationDiagnosticDataType type, long recordId, long latest) {
            SizeTracker tracker = sizeTrackers.get(recordId);
            if (null != tracker) {
                tracker.update(TimeUtil.now(), latest);
                long event = tracker.getEvent();
                // A positive event logs an increase if the report policy allows it. Zero or
                // negative logs no increase, again only if the policy allows it.
                if (event > 0) {
                    if (reportPolicy.shouldReportIncrease(recordId)) {
                        logger.info(stringTable[24] +
                                tracker.getName() + "" + recordId +
                                stringTable[20]);
                        // With a non-zero debugFlag, an increase can also log the no-increase
                        // message when the policy allows both.
                        if (debugFlag != 0 && reportPolicy.shouldReportNoIncrease(recordId)) {
                            logger.info(stringTable[18] +
                                    tracker.getName() + "" + recordId +
                                    stringTable[19]);
                        }
                    }
                } else if (reportPolicy.shouldReportNoIncrease(recordId)) {
                    logger.info(stringTable[18] +
                            tracker.getName() + "" + recordId +
                            stringTable[19]);
                }

                metricsStore().reportEvent(type, recordId, event);
                if (logger.isDebugEnabled()) {
                    logger.debug(stringTable[23] +
                            tracker.getName() + stringTable[22] +
                            recordId + stringTable[21] + event + "");
                }
            }

    }

    /**
     * The delta goes to the store unchanged. The comma-formatted form is built only for the debug
     * log.
     */
    void reportDelta(ApplicationDiagnosticDataType type, long recordId, long delta) {
        if (logger.isDebugEnabled()) {
            logger.debug(stringTable[49] + type +
                    stringTable[50] +
                    recordId + stringTable[48] +
                    StringUtils.formatWithCommas(delta) + "");
        }
        metricsStore().reportValue(type, recordId, delta);
    }

    /**
     * Reports nothing when no timestamp is stored for the record id.
     */
    void reportDuration(ApplicationDiagnosticDataType type, long recordId) {
        Timestamp timestamp = timestamps.get(recordId);
        if (null != timestamp) {

            long duration = timestamp.getDuration();
            metricsStore().reportValue(type, recordId, duration);
        }
    }


    ///////////////////////////////////////////////////////////
    //
    // Static accessors
    //
    ///////////////////////////////////////////////////////////

    static Logger getLogger() {
        return logger;
    }

    /**
     * These package-level accessors return the monitor's own fields, not copies, so changes made
     * through them alter the monitor's state directly.
     */
    static IConfigurationChannel getConfigChannel(MemoryObjectMonitor monitor) {
        return monitor.configChannel;
    }

    static boolean isStopped(MemoryObjectMonitor monitor) {
        return monitor.stopped;
    }

    static Counter getTimer(MemoryObjectMonitor monitor) {
        return monitor.timer;
    }

    static MemoryMonitor getMemoryManager(MemoryObjectMonitor monitor) {
        return monitor.memoryManager;
    }

    static BoundedCache getObjectKeys(MemoryObjectMonitor monitor) {
        return monitor.objectKeys;
    }

    static ConcurrentStringMap getHandlesByKey(MemoryObjectMonitor monitor) {
        return monitor.handlesByKey;
    }

    static ConcurrentStringMap getRecordsById(MemoryObjectMonitor monitor) {
        return monitor.recordsById;
    }

    static ContentDumper getOperations(MemoryObjectMonitor monitor) {
        return monitor.operations;
    }

    static MetricsStore getMetricsStore(MemoryObjectMonitor monitor) {
        return monitor.metricsStore();
    }

    static ConcurrentStringMap getFieldInfoById(MemoryObjectMonitor monitor) {
        return monitor.fieldInfoById;
    }

    /**
     * Gives package code the same type-matched removal used by removeRecords.
     */
    static void removeRecordFor(MemoryObjectMonitor monitor, ApplicationDiagnosticDataType identity, Long l) {
        monitor.removeRecord(identity, l);
    }

    static ConcurrentStringMap getRecordsByKey(MemoryObjectMonitor monitor) {
        return monitor.recordsByKey;
    }

    static ConcurrentStringMap getEntriesByKey(MemoryObjectMonitor monitor) {
        return monitor.entriesByKey;
    }

    static ConcurrentStringMap getObjectsByKey(MemoryObjectMonitor monitor) {
        return monitor.objectsByKey;
    }

    static MBeanManager getRecentDetailKeys(MemoryObjectMonitor monitor) {
        return monitor.recentDetailKeys;
    }

    static ConcurrentStringMap getIdsByKey(MemoryObjectMonitor monitor) {
        return monitor.idsByKey;
    }

    static ErrorReportClient getReporter(MemoryObjectMonitor monitor) {
        return monitor.reporter;
    }

    static MBeanManager getRecentKeys(MemoryObjectMonitor monitor) {
        return monitor.recentKeys;
    }

    static Object getPlaceholder(MemoryObjectMonitor monitor) {
        return monitor.placeholder;
    }

    static ConcurrentStringMap getEntriesById(MemoryObjectMonitor monitor) {
        return monitor.entriesById;
    }

    static AgentLogger getLogAdapter() {
        return logAdapter;
    }

    static ConcurrentStringMap getSizeTrackers(MemoryObjectMonitor monitor) {
        return monitor.sizeTrackers;
    }

    static Map getTimestamps(MemoryObjectMonitor monitor) {
        return monitor.timestamps;
    }

    static MemoryProvider getMemoryProvider(MemoryObjectMonitor monitor) {
        return monitor.memoryProvider;
    }

    static ConcurrentStringMap getTrackedObjectsById(MemoryObjectMonitor objectMonitor) {
        return objectMonitor.trackedObjectsById;
    }

    //runtime switch; when non-zero, loops stop early and some branches change
    public static int debugFlag = 0; //0 = off

    /**
     * Only a one-character input is changed here: its sole character is XORed once before
     * xorToString runs.
     */
    private static char[] toCharArrayXored(String input)  {
        char[] chars = input.toCharArray();

        if (chars.length == 1)
            chars[0] ^= 81;

        return chars;
    }

    /**
     * XORs each character in place with one of five keys chosen by its index mod 5, so index 7
     * uses the key for case 2. The result is interned, so equal results share one String instance.
     */
    private static String xorToString(char[] input)  {
        int i = 0;
        while (input.length > i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 27;
                    break;
                case 1:
                    key = 37;
                    break;
                case 2:
                    key = 33;
                    break;
                case 3:
                    key = 123;
                    break;
                default:
                    key = 81;
                    break;
            }
            input[i] = (char)(input[i] ^ key);
            i++;
        }

        // The passed array is changed in place, so the caller's array holds the XORed characters
        // afterwards.
        return new String(input).intern();
    }

}
