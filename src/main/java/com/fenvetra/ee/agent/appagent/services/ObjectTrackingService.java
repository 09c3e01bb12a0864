/*
 * Counts and names objects handed to it, and feeds them, along with JVM memory readings, to
 * scheduled reporting tasks. Three identity-keyed caches map each tracked object to a wrapped
 * display name: two static ones filled by trackIdentity and trackIncludedObject, and one per
 * instance filled by trackField. The static trackedCount is shared by all three and stops new
 * entries once it reaches 25. The constructor reads the initial config map, builds the interceptor
 * rules, memory monitor and tasks, and registers for property changes; start() must follow to
 * schedule the metric task and apply the remaining settings. Later changes arrive at
 * servicePropertyChanged, which reconfigures the matching piece and clears the cache it governs,
 * giving that cache's entries back to the counter.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernelSpi;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.util.ClassNameInterceptorRules;
import com.fenvetra.ee.agent.util.ClassMethodRules;
import com.fenvetra.ee.agent.util.DataUploader;
import com.fenvetra.ee.agent.util.ServiceListener;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.util.collections.Cache;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap.Option;
import com.fenvetra.ee.util.memory.MemoryCalculatorFactory.CalculatorType;
import com.fenvetra.ee.util.memory.MemoryEventLogger;
import com.fenvetra.ee.util.memory.MemoryMonitor;
import com.fenvetra.ee.util.memory.MemoryUsageProbe;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Receives config property changes as a ServicePropertyListener, and passes itself as the listener
 * to the DataUploader it builds.
 */
public class ObjectTrackingService implements ServicePropertyListener, ServiceListener
{
    /**
     * The logger and both markers are built by decodeString during class initialization. Static
     * fields run in textual order, so strings, declared at the end, is still null while these
     * three are set, and none of them may read it.
     */
    private static final Logger LOG = Logger.getLogger(decodeString(toCharArrayXor("")));
    
    private static final String OPEN_MARKER = decodeString(toCharArrayXor(""));
    
    private static final String CLOSE_MARKER = decodeString(toCharArrayXor(""));
    
    private static final int MAX_TRACKED = 25;
    
    private static final int DEFAULT_SIZE = 10;
    
    /**
     * Shared budget across all three caches. Each successful track adds one, and each flush
     * subtracts the size of the cache it clears, so the value matches the number of tracked
     * entries only while every clear is preceded by that subtraction.
     */
    private static AtomicInteger trackedCount = new AtomicInteger(0);
    
    /**
     * Identity comparisons make two equal but distinct objects separate keys. Values are wrapped
     * simple class names; the map is filled by trackIdentity and cleared by flushIdentityObjects.
     */
    private static Map<Object, String> identityObjectNames = new Cache<Object, String>(Option.IDENTITY_COMPARISONS);
    
    /**
     * Filled by trackIncludedObject, and cleared when the pending-object rules or the included
     * class list change.
     */
    private static Map<Object, String> pendingObjectNames = new Cache<Object, String>(Option.IDENTITY_COMPARISONS);
    
    /**
     * Belongs to the instance, unlike the other two caches, yet still counts against the static
     * trackedCount. Filled by trackField and cleared by flushFieldNames.
     */
    private Map<Object, String> fieldNames = new Cache<Object, String>(Option.IDENTITY_COMPARISONS);
    
    /**
     * Holds fully qualified class names; an empty set lets trackIncludedObject accept any class.
     */
    private static Set<String> includedClassNames = new HashSet<String>();
    
    /**
     * Holds names in wrapName form, and is handed to ObjectMetricReporter in the constructor.
     */
    private static Set<String> excludedClassNames = new HashSet<String>();
    
    private ServiceContext serviceContext;
    
    /**
     * Rules bound to InvokedObjectInterceptor, reconfigured by flushIdentityObjects.
     */
    private ClassNameInterceptorRules reporter;
    
    private Map<String, String> config;
    
    /**
     * Rules bound to ReturnValueInterceptor, reconfigured by flushPendingObjects.
     */
    private ClassMethodRules reportSender;
    
    /**
     * Reconfigured by flushFieldNames, from the same property that configures it in the
     * constructor.
     */
    private DataUploader uploader;
    
    private ObjectMetricReporter memoryTask;
    
    private MemoryMonitor memoryCalculator;
    
    private MemoryUsageProbe memoryMonitor;
    
    /**
     * Starts from MetricSampler.enabled; only the snapshot branch of servicePropertyChanged
     * changes it.
     */
    private volatile boolean snapshotEnabled = MetricSampler.enabled;
    
    /**
     * Handle of the most recent sampler scheduling. It stays null until the snapshot property is
     * first enabled, and is used to cancel the sampler when the property is disabled.
     */
    private ScheduledTask snapshotFuture;
    
    private MetricSampler snapshotTask;
    
    public ObjectTrackingService(ServiceContext serviceContext, Map<String, String> config)
    {
        // Read once here; when it is non-zero, the interceptor flag is flipped at the end of the
        // constructor.
        int flowMode = RuntimeFlags.mode;
        this.serviceContext = serviceContext;
        this.config = config;
        
        // Both rule sets and the uploader are bound to this same instrumentation context.
        InstrumentationContext instContext = (InstrumentationContext) serviceContext.getService(InstrumentationContext.class);
        reporter = new ClassNameInterceptorRules(instContext, InvokedObjectInterceptor.class);
        reportSender = new ClassMethodRules(instContext, ReturnValueInterceptor.class);
        uploader = new DataUploader(instContext, serviceContext.getScheduler(), this);
        uploader.configure(config.get(strings[18]));
        
        LoggerAdapter loggerAdapter = new LoggerAdapter(Logger.getLogger((strings[15])));
        MemoryEventLogger memoryLogger = new MemoryEventLogger(loggerAdapter, serviceContext.getAgentContext().getLogsDir());
        // The monitor and its probe must exist before setMemoryLimit and setMemoryFloor below,
        // because both write to memoryMonitor.
        memoryCalculator = new MemoryMonitor(((AgentKernelSpi) serviceContext).getJvmInfo(), loggerAdapter, CalculatorType.ADVANCED);        
        memoryMonitor =  memoryCalculator.getUsageProbe();
        
        AgentState.setRetransforming(Boolean.parseBoolean(config.get(strings[17])));
        AgentState.setAgentVersion(config.get(strings[19]));
        // 500000 is the default handed to StringUtils.getInt for both the limit and the floor.
        setMemoryLimit(config.get(strings[12]));
        setMemoryFloor(config.get(strings[14]));
        // One logger instance receives both usage and alert events from the probe.
        memoryMonitor.addUsageListener(memoryLogger);
        memoryMonitor.addAlertListener(memoryLogger);
        
        // The reporter is handed the three caches, the excluded set and the calculator built
        // above.
        memoryTask = new ObjectMetricReporter(serviceContext, identityObjectNames, pendingObjectNames, fieldNames, excludedClassNames, memoryCalculator);
        snapshotTask = new MetricSampler();
        // Replacing the included list also clears pendingObjectNames and returns its entries to
        // trackedCount.
        setIncludedClasses(config.get(strings[20]));
        
        // Property names this instance subscribes to. Each one has a branch in
        // servicePropertyChanged, so a new property needs an entry in both places.
        String handles[] =
        {
            strings[17],
            strings[1],
            strings[12],
            strings[14],
            strings[13],
            strings[18],
            strings[20],
            strings[11],
            strings[22],
            strings[21],
            strings[23],
            strings[19],
            strings[16]
        };
        serviceContext.getAgentContext().getConfigManager().registerConfigPropertyChangeListener(strings[10], handles, this);        
        
        // First runs 60 seconds after construction, then 60 seconds after each run ends, whether
        // or not start() is ever called.
        serviceContext.getScheduler().scheduleWithFixedDelay(new PendingMBeanRegistration(this), 60, 60, AgentTimeUnit.SECONDS);
        if (flowMode != 0)
        {
            // Flips the shared interceptor flag once per constructed instance, when the mode read
            // above is non-zero.
            AFastMethodInterceptor.toggleFlag = !AFastMethodInterceptor.toggleFlag;
        }
    }
    
    /**
     * Must be called after construction. The metric task is scheduled only here, and the excluded
     * class list is applied only here or by a later property change.
     */
    public void start()
    {
        scheduleMemoryTask();
        flushPendingObjects(config.get(strings[13]));
        flushIdentityObjects(config.get(strings[11]));
        setExcludedClasses(config.get(strings[21]));
        LOG.info(strings[24] + AgentState.isRetransforming() + strings[25] + AgentState.getActiveRequests() + "");
    }
    
    /**
     * Builds the new set in a local first, so the shared set is only replaced, with clear and
     * addAll, once parsing is done. Blank tokens are skipped, and when RuntimeFlags.mode is
     * non-zero only the first token is read.
     */
    private void setIncludedClasses(String names)
    {
        int flowMode = RuntimeFlags.mode;
        Set<String> temp = new HashSet<String>();
        if (!StringUtils.isEmpty(names))
        {
            StringTokenizer tokens = new StringTokenizer(names, "");
            while (tokens.hasMoreTokens())
            {
                String next = tokens.nextToken().trim();
                if (!StringUtils.isEmpty(next))
                {
                    temp.add(next);                    
                }
                if (flowMode != 0)
                {
                    break;
                }
            }                
        }
        includedClassNames.clear();
        includedClassNames.addAll(temp);
        // Subtracts before clearing. Clearing first would make size() return zero, leaving the
        // counter holding entries that no longer exist and shrinking the room left under the cap
        // of 25.
        trackedCount.getAndAdd(pendingObjectNames.size() * -1);
        pendingObjectNames.clear();
        LOG.info(strings[29] + includedClassNames + strings[30]);
    }
    
    /**
     * Parses the same way as setIncludedClasses, but stores each name through wrapName, and
     * touches neither the caches nor trackedCount.
     */
    private void setExcludedClasses(String names)
    {
        int flowMode = RuntimeFlags.mode;
        Set<String> temp = new HashSet<String>();
        if (!StringUtils.isEmpty(names))
        {
            StringTokenizer tokens = new StringTokenizer(names, "");
            while (tokens.hasMoreTokens())
            {
                String next = tokens.nextToken().trim();
                if (!StringUtils.isEmpty(next))
                {
                    temp.add(wrapName(next));
                }
                if (flowMode != 0)
                {
                    break;
                }
            }
        }
        excludedClassNames.clear();
        excludedClassNames.addAll(temp);
        LOG.info(strings[26] + excludedClassNames);
    }
    
    private void setMemoryLimit(String limit)
    {
        // One parsed number goes both to AgentState.setErrorCount and to the probe's limit.
        int limInt = StringUtils.getInt(limit, 500000);
        AgentState.setErrorCount(limInt);
        memoryMonitor.setLimit(limInt);
    }
    
    private void setMemoryFloor(String floor)
    {
        // One parsed number goes both to AgentState.setTransformCount and to the probe's floor.
        int floorInt = StringUtils.getInt(floor, 500000);
        AgentState.setTransformCount(floorInt);
        memoryMonitor.setFloor(floorInt);
    }
    
    /**
     * Empties the identity cache and returns its entries to trackedCount, then reconfigures the
     * InvokedObjectInterceptor rules. An empty cache is left alone, so the counter is unchanged.
     * Any exception, including one from configure, is logged as a warning and not rethrown.
     */
    private void flushIdentityObjects(String includeList)
    {
        try
        {
            LOG.info(strings[27] + includeList + "");
            if (identityObjectNames.size() > 0)
            {
                LOG.info(strings[28] + identityObjectNames);
                trackedCount.getAndAdd(identityObjectNames.size() * -1);
                identityObjectNames.clear();
            }
            reporter.configure(includeList);
        }
        catch (Exception ex)
        {
            LOG.warn(strings[4], ex);
        }
    }
    
    /**
     * Adds an object only if it is not already a key and fewer than 25 entries are tracked across
     * all caches. The stored name is the wrapped simple class name: an instance of a.b.Order maps
     * to OPEN_MARKER, then Order, then CLOSE_MARKER.
     */
    public static void trackIdentity(Object o)
    {
        // hashmap does not contain the object -- and we haven't tracked ourselves into oblivion yet
        if (identityObjectNames.get(o) == null && trackedCount.get() < 25)
        {
            //add the object
            LOG.info(strings[6] + o.getClass().getName() + "" + System.identityHashCode(o) + "");
            identityObjectNames.put(o, wrapName(o.getClass().getSimpleName()));
            trackedCount.incrementAndGet();
        }
    }
    
    /**
     * Reconfigures the ReturnValueInterceptor rules first, then empties pendingObjectNames and
     * returns its count to trackedCount. Unlike flushIdentityObjects, it clears even an empty
     * cache, which subtracts zero. Exceptions are logged as warnings.
     */
    private void flushPendingObjects(String metricList)
    {
        try
        {
            LOG.info(strings[3] + metricList + "");
            reportSender.configure(metricList);
            LOG.info(strings[2] + pendingObjectNames);
            trackedCount.getAndAdd(pendingObjectNames.size() * -1);
            pendingObjectNames.clear();
        }
        catch (Exception ex)
        {
            LOG.warn(strings[4], ex);
        }
    }
    
    /**
     * Accepts an object when it is not yet tracked, its fully qualified class name is in
     * includedClassNames or that set is empty, and the shared count is under 25. For example, with
     * the set holding a.Cart, a Cart instance passes and an a.Order instance is ignored.
     */
    public static void trackIncludedObject(Object ret)
    {
        // hashmap does not contain the object -- and we haven't tracked ourselves into oblivion yet
        if (pendingObjectNames.get(ret) == null && (includedClassNames.size() == 0 || includedClassNames.contains(ret.getClass().getName())) && trackedCount.get() < 25)
        {
            // add the object
            LOG.info(strings[0] + ret.getClass().getName() + "" + System.identityHashCode(ret) + "");
            pendingObjectNames.put(ret, wrapName(ret.getClass().getSimpleName()));
            trackedCount.incrementAndGet();
        }
    }
    
    /**
     * Subtracts the per-instance cache size from trackedCount before clearing it, then
     * reconfigures the uploader. A failure from configure is logged at info level, and the cache
     * stays cleared.
     */
    private void flushFieldNames(String fieldList)
    {
        try
        {
            LOG.info(strings[7] + fieldList);
            LOG.info(strings[9] + pendingObjectNames);
            trackedCount.getAndAdd(fieldNames.size() * -1);
            fieldNames.clear();
            uploader.configure(fieldList);
        }
        catch (Exception ex)
        {
            LOG.info(strings[8], ex);
        }
    }
    
    /**
     * An instance method, unlike the other two track methods, because fieldNames belongs to the
     * instance. The name is the part of owner after its last dot, then a dot and the field name:
     * owner a.b.Cart with field items gives Cart.items before wrapping. An owner without a dot
     * gives -1 + 1 = 0, so it is kept whole.
     */
    public void trackField(Object o, String owner, String name)
    {
        // hashmap does not contain the object -- and we haven't tracked ourselves into oblivion yet
        if (fieldNames.get(o) == null && trackedCount.get() < 25)
        {
            //add the object
            LOG.info(strings[5] + owner + "" + name + "" + System.identityHashCode(o) + "");
            StringBuilder value = new StringBuilder();
            value.append(owner.substring(owner.lastIndexOf('.') + 1, owner.length())).append('.').append(name);
            fieldNames.put(o, wrapName(value.toString()));
            trackedCount.incrementAndGet();
        }
    }
    
    /**
     * Surrounds a name with OPEN_MARKER and CLOSE_MARKER. Every cache value and every excluded
     * class name goes through here, so all of them share one form.
     */
    private static String wrapName(String name)
    {
        return (new StringBuilder(OPEN_MARKER)).append(name).append(CLOSE_MARKER).toString();
    }

    private void scheduleMemoryTask()
    {
        // 10 is the default handed to getInt. The task then runs at a fixed rate, first after 60
        // seconds, and each call to this method adds another schedule.
        AgentState.setActiveRequests(StringUtils.getInt(config.get(strings[1]), 10));
        serviceContext.getScheduler().scheduleAtFixedRate(memoryTask, 60, 60, AgentTimeUnit.SECONDS);
    }
    
    private void scheduleSnapshotTask()
    {
        // Uses MetricSampler.sampleIntervalSeconds as both the first delay and the period. Each
        // call schedules another run of the same snapshotTask and replaces snapshotFuture with the
        // new handle.
        snapshotFuture = serviceContext.getScheduler().scheduleAtFixedRate(snapshotTask, MetricSampler.sampleIntervalSeconds, MetricSampler.sampleIntervalSeconds, AgentTimeUnit.SECONDS);
    }
    
    private void setMemoryCalculatorType(String value)
    {
        // Blank values are ignored. Otherwise the trimmed value must exactly match a
        // CalculatorType constant name; valueOf throws IllegalArgumentException before either
        // setter runs, so a bad name leaves both AgentState and the calculator unchanged.
        if (!StringUtils.isEmpty(value))
        {
            try
            {
                CalculatorType type = CalculatorType.valueOf(value.trim());
                // Receives the untrimmed value, while the type was parsed from the trimmed one.
                AgentState.setAgentVersion(value);
                memoryCalculator.setCalculatorType(type);
            }
            catch (IllegalArgumentException ex)
            {
                // ignore
            }
        }
    }
    
    public void servicePropertyChanged(String topic, String propertyName, String newValue)
    {
        // Read once per call. When it is zero, the first branch whose name matches returns; when
        // it is non-zero, the remaining names are still compared after a match.
        int flowMode = RuntimeFlags.mode;
        LOG.info(strings[31] + topic + strings[33] + propertyName + strings[32] + newValue);
        if (propertyName.equals(strings[17]))
        {
            AgentState.setRetransforming(Boolean.parseBoolean(newValue));
            if (flowMode == 0)
            {
                return;
            }
        }
        if (propertyName.equals(strings[1]))
        {
            // 10 is the default handed to getInt, the same as in scheduleMemoryTask.
            AgentState.setActiveRequests(StringUtils.getInt(newValue, 10));
            if (flowMode == 0)
            {
                return;
            }
        }
        if (propertyName.equals(strings[11]))
        {
            flushIdentityObjects(newValue);
            if (flowMode == 0)
            {
                return;
            }
        }
        if (propertyName.equals(strings[13]))
        {
            flushPendingObjects(newValue);
            if (flowMode == 0)
            {
                return;
            }
        }
        if (propertyName.equals(strings[18]))
        {
            flushFieldNames(newValue);
            if (flowMode == 0)
            {
                return;
            }
        }
        if (propertyName.equals(strings[12]))
        {
            setMemoryLimit(newValue);
            if (flowMode == 0)
            {
                return;
            }
        }
        if (propertyName.equals(strings[20]))
        {
            setIncludedClasses(newValue);
            if (flowMode == 0)
            {
                return;
            }
        }
        if (propertyName.equals(strings[19]))
        {
            setMemoryCalculatorType(newValue);
            if (flowMode == 0)
            {
                return;
            }
        }
        if (propertyName.equals(strings[14]))
        {
            setMemoryFloor(newValue);
            if (flowMode == 0)
            {
                return;
            }
        }
        if (propertyName.equals(strings[21]))
        {
            setExcludedClasses(newValue);
            if (flowMode == 0)
            {
                return;
            }
        }
        if (propertyName.equals(strings[22]))
        {
            // One boolean drives both AgentState.setRedefining and the probe's limit check;
            // parseBoolean gives false for null or for anything but true, ignoring case.
            AgentState.setRedefining(Boolean.parseBoolean(newValue));
            memoryMonitor.setLimitCheckEnabled(Boolean.parseBoolean(newValue));
            if (flowMode == 0)
            {
                return;
            }
        }
        if (propertyName.equals(strings[23]))
        {
            // One boolean drives both AgentState.setStartupComplete and the probe's floor check,
            // parsed the same way as the branch above.
            AgentState.setStartupComplete(Boolean.parseBoolean(newValue));
            memoryMonitor.setFloorCheckEnabled(Boolean.parseBoolean(newValue));
            if (flowMode == 0)
            {
                return;
            }
        }
        if (propertyName.equals(strings[16]))
        {
            // getBoolean falls back to MetricSampler.enabled. Enabling schedules a new sampler
            // run; disabling cancels the last handle, if any. With a non-zero mode, an enable
            // continues past the scheduling to the cancel step.
            snapshotEnabled = StringUtils.getBoolean(newValue, MetricSampler.enabled);
            if (snapshotEnabled)
            {
                scheduleSnapshotTask();
                if (flowMode == 0)
                {
                    return;
                }
            }
            if (snapshotFuture != null)
            {
                snapshotFuture.cancel(false);
            }
        }
    }
    
    //GETTERS
    
    static Map getIdentityObjectNames()
    {
        // Returns the static cache field itself, so callers see and change the same map the track
        // methods fill.
        return identityObjectNames;
    }

    static Map getPendingObjects()
    {
        return pendingObjectNames;
    }

    static Map getFieldNames(ObjectTrackingService instance)
    {
        // Takes the instance explicitly because fieldNames is per instance.
        return instance.fieldNames;
    }

    static AtomicInteger getTrackedCount()
    {
        // Returns the shared counter itself, so changes made through it shift the room left under
        // the cap of 25.
        return trackedCount;
    }

    private static String decodeString(char chars[])
    {
        // XORs each character in place with a key that repeats every five positions, chosen by i %
        // 5, and returns the interned result. For example, index 6 gives 6 % 5 = 1 and key 0x21.
        // The array passed in is modified.
        for (int i = 0, j = chars.length; i < j; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0 : 
                    key = 0x44;
                    break;
                case 1 : 
                    key = 0x21;
                    break;
                case 2 : 
                    key = 0x31;
                    break;
                case 3 : 
                    key = 0x40;
                    break;
                default :
                    key = 0x2C;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars).intern();
    }


    private static char[] toCharArrayXor(String text)
    {
        // Only a one-character input is changed here, by XOR with 0x2c. That character is then
        // XORed again with 0x44 in decodeString, because it sits at index 0.
        char chars[] = text.toCharArray();
        if (chars.length == 1)
        {
            chars[0] = (char)(chars[0] ^ 0x2c);
        }

        return chars;
    }

    /**
     * Entries are read by position throughout the class, so their order must be kept. The array is
     * initialized last among the static fields.
     */
    private static final String strings[] = {
        decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")), decodeString(toCharArrayXor(""))
    };

}
