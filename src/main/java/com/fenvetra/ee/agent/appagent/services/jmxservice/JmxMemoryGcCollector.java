/*
 * Samples the JVM's heap, non-heap, garbage-collector and memory-pool figures through the platform
 * management beans and reports them as gauge and counter metrics. The constructor resolves a
 * configured name and runs a JVM check. It then builds the metric objects from copies of the given
 * root node, finds the young and old collectors and loads the memory pools. Each call to sample()
 * reads every group in turn. Each group has its own disabled flag, which a failure sets so that
 * later samples skip that group, and a JVM check match sets all of them. Config changes can add
 * collector names and register GC metrics that were missing at first.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.kernel.AgentEventSender;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciRegistrar;
import com.fenvetra.ee.agent.util.BatchCounter;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.matchrule.MetricNode;
import com.fenvetra.matchrule.ConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernelSpi;
import com.fenvetra.ee.agent.appagent.kernel.spi.JmxCollectorHook;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.LongMetric;
import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.ee.util.spi.EventContext;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds one instance's metric handles and per-group disabled flags, while the collector name sets
 * and string tables are static and shared by every instance.
 */
public class JmxMemoryGcCollector extends JmxCollectorBase implements ConfigListener, JmxCollectorHook {

    private static final Logger logger;
	/**
	 * Divisor for byte values. Integer division truncates, so 1.5 MB (1572864 bytes) reports as 1.
	 */
	private static final int MEGABYTE = 1024 * 1024; // 1 MB

    /**
     * VERSION_LIMIT has two uses: it is the fallback when no name is configured, and it is the
     * bound in isUnsupportedJvm's version comparison.
     */
    private static final String VERSION_LIMIT = decodeString(decodeChars(""));
    private static final String  JVM_NAME_MARKER = decodeString(decodeChars(""));
    private static final String VERSION_PREFIX = decodeString(decodeChars(""));
    private static final String  UNUSED_KEY = decodeString(decodeChars(""));
    private static final String  JVM_FLAG = decodeString(decodeChars(""));

    private String configuredName;

    private final AgentContext context;
    /**
     * These sets are static, so names that any instance adds from config are seen by all
     * instances. Bean names are matched against them by exact equality.
     */
    private static final Set<String> youngGcNames = new HashSet<String>();
    private static final Set<String> oldGcNames = new HashSet<String>();

    private LongMetric heapUsed;
    private LongMetric heapCommitted;
    private LongMetric heapMax;
    private LongMetric nonHeapUsed;
    private LongMetric nonHeapCommitted;
    private LongMetric nonHeapMax;

    private LongMetric youngCount;
    private LongMetric youngTime;
    private LongMetric oldCount;
    private LongMetric oldTime;
    private LongMetric totalGcTime;

    /**
     * Each is looked up only while it is null, so once found it is never replaced, even after a
     * config change.
     */
    private GarbageCollectorMXBean youngGc;
    private GarbageCollectorMXBean oldGc;

    private MetricNode rootNode;

    private LongMetric nonHeapPercent;
    private LongMetric heapPercent;

    /**
     * Stays null when the JVM check disables collection, which makes getHeapMemoryUsage return
     * null.
     */
    MemoryMXBean memoryBean = null;
    List<MemoryPoolMXBean> memoryPools = null;

    /**
     * Each sampler returns at once when its flag is set, and no code in this class clears a flag
     * once it is set.
     */
    private boolean heapDisabled;
    private boolean nonHeapDisabled;
    private boolean poolsDisabled;
    private boolean gcDisabled;
    private boolean nonHeapMaxDisabled;

    private Map<String, String> configMap = null;

    CpuSink cpuSink;

    /**
     * Only pools with exactly these names are registered with JmxBeanRegistry. Reading messages
     * here works because the static block that fills it finishes before any constructor runs.
     */
    private final String[] poolNames = new String[] { messages[8], messages[9], messages[11] };

    private final AgentKernelSpi kernelSpi;
    private final MetricFactory metricFactory;

    static {
        youngGcNames.add(decodeString(decodeChars("")));
        oldGcNames.add(decodeString(decodeChars("")));

        youngGcNames.add(decodeString(decodeChars("")));
        youngGcNames.add(decodeString(decodeChars("")));
        youngGcNames.add(decodeString(decodeChars("")));
        oldGcNames.add(decodeString(decodeChars("")));
        oldGcNames.add(decodeString(decodeChars("")));
        oldGcNames.add(decodeString(decodeChars("")));

        youngGcNames.add(decodeString(decodeChars("")));
        youngGcNames.add(decodeString(decodeChars("")));

        oldGcNames.add(decodeString(decodeChars("")));
        oldGcNames.add(decodeString(decodeChars("")));
        oldGcNames.add(decodeString(decodeChars("")));

    }

    /**
     * Order matters here. The JVM check comes before any metric is built, and on a match it sets
     * every disabled flag and returns. That leaves memoryBean, memoryPools, rootNode and all
     * metrics null, and sample() then skips every group, so those nulls are never read.
     */
    public JmxMemoryGcCollector(AgentContext context, MetricNode rootNode, Map<String, String> configMap, CpuSink cpuSink, AgentKernelSpi kernelSpi,
            boolean nonHeapMaxDisabled, MetricFactory metricFactory ) {
        this.context = context;
        this.configMap = configMap;
        this.cpuSink = cpuSink;
        this.kernelSpi = kernelSpi;
        this.metricFactory = metricFactory;
        // Registration runs before the JVM check, so it happens even when collection ends up
        // disabled.
        BciRegistrar.register(this);
        this.nonHeapMaxDisabled = nonHeapMaxDisabled;
        this.configuredName = configMap.get(messages[4]);
        if (this.configuredName != null) {
            this.configuredName = this.configuredName.trim();
        }

        // Covers both a missing entry and one that trims down to nothing.
        if (StringUtils.isEmpty(this.configuredName)) {
            this.configuredName = VERSION_LIMIT;
        }

        if (isUnsupportedJvm()) {
            gcDisabled = true;
            poolsDisabled = true;
            nonHeapDisabled = true;
            heapDisabled = true;
            this.nonHeapMaxDisabled = true;
            return;
        }

        // Heap, non-heap and GC metrics each start from their own rootNode.copy() result and then
        // add a distinguishing key or segment.
        MetricNode heapNode = rootNode.copy();
        MetricNode nonHeapNode = rootNode.copy();
        this.rootNode = rootNode.copy();

        heapNode.addKeyValue(messages[2], messages[6]);
        nonHeapNode.addKeyValue(messages[2], messages[7]);

        heapUsed = metricFactory.getGaugeMetric(heapNode, messages[3], context);
        heapPercent = metricFactory.getGaugeMetric(heapNode, messages[0], context);
        heapCommitted = metricFactory.getGaugeMetric(heapNode, messages[10], context);
        heapMax = metricFactory.getGaugeMetric(heapNode, messages[5], context);

        nonHeapUsed = metricFactory.getGaugeMetric(nonHeapNode, messages[3], context);

        // When non-heap max is disabled these two stay null, and sampleNonHeap checks the same
        // flag before it touches them.
        if (!this.nonHeapMaxDisabled) {
            nonHeapMax = metricFactory.getGaugeMetric(nonHeapNode, messages[5], context);
            nonHeapPercent = metricFactory.getGaugeMetric(nonHeapNode, messages[0], context);
        }
        nonHeapCommitted = metricFactory.getGaugeMetric(nonHeapNode, messages[10], context);

        // The segment must be on this.rootNode before registerGcMetrics and any samplePools call,
        // since both build their metric nodes from it.
        this.rootNode.addSegment(messages[1]);

        registerGcMetrics();

        initPools();
    }

    /**
     * Returns null when nonHeapMaxDisabled was passed in or when the JVM check matched.
     */
    protected LongMetric getNonHeapMaxMetric() {
        return nonHeapMax;
    }

    protected LongMetric getNonHeapPercentMetric() {
        return nonHeapPercent;
    }

    /**
     * configMap is the map handed to the constructor and is held by reference, so putAll also
     * changes the caller's map. registerGcMetrics then retries any collector that is still
     * unresolved.
     */
    public void onConfigChange(Map<String, String> updated) {
        logger.info(messages[13] + updated);
        this.configMap.putAll(updated);
        registerGcMetrics();
    }

    /**
     * Can run more than once. Config name lists are merged into the static sets, and collectors
     * are looked up only while null. Each metric group is created only while its time counter is
     * null, so a repeat call does not recreate anything. cpuSink is given the lookup result even
     * when that result is null.
     */
    private void registerGcMetrics() {
        youngGcNames.addAll(StringUtils.splitToList(configMap.get(messages[16])));
        oldGcNames.addAll(StringUtils.splitToList(configMap.get(messages[37])));

        if (youngGc == null) {
            youngGc = findYoungGc();
            cpuSink.setYoungCollector(youngGc);
        }
        if (oldGc == null) {
            oldGc = findOldGc();
            cpuSink.setOldCollector(oldGc);
        }

        // A failure while creating counters is logged and does not stop the constructor or the
        // config update.
        try {

            if (youngGc != null) {
                if (youngTime == null) {
                    youngCount = metricFactory.getCounterMetric(rootNode, messages[41], context);
                    youngTime = metricFactory.getCounterMetric(rootNode, messages[42], context);
                    logger.info(messages[40]);
                }
            }

            if (oldGc != null) {
                if (oldTime == null) {
                    oldCount = metricFactory.getCounterMetric(rootNode, messages[39], context);
                    oldTime = metricFactory.getCounterMetric(rootNode, messages[44], context);
                    logger.info(messages[38]);
                }
            }

            // A single total counter serves both collectors and is created as soon as either one
            // exists.
            if ((oldGc != null || youngGc != null) && totalGcTime == null) {
                totalGcTime = metricFactory.getCounterMetric(rootNode, messages[36], context);
                logger.info(messages[43]);
            }

        } catch (Throwable t) {
            logger.error(t.getMessage(), t);
        }

    }

    private void initPools() {
        // memoryBean is fetched outside the try, so a failed pool lookup disables only pools, and
        // heap and non-heap sampling still use memoryBean.
        memoryBean = ManagementFactory.getMemoryMXBean();

        try {
            memoryPools = ManagementFactory.getMemoryPoolMXBeans();
            List<String> list = new ArrayList<String>();
            // Every pool stays in memoryPools for sampling; registerPool only decides which of
            // them also go to JmxBeanRegistry.
            for (MemoryPoolMXBean memPool : memoryPools) {
                list.add(memPool.getName());
                registerPool(memPool);
            }

            logger.info(messages[47] + list);
        } catch (Throwable t) {
            logger.error(messages[46], t);
            poolsDisabled = true;
        }
    }

    private void registerPool(MemoryPoolMXBean memPool) {

        // This is an exact, case-sensitive name match. A pool that matches none of poolNames is
        // still sampled but is not registered.
        for (String poolName : poolNames) {
            if (poolName.equals(memPool.getName())) {
                JmxBeanRegistry.getInstance().addPool(memPool, kernelSpi);
                logger.info(messages[12] + poolName + "");
            }
        }
    }

    /**
     * The groups run in a fixed order and independently, because each one catches its own failures
     * and sets only its own flag.
     */
    public void sample() {
        sampleHeap();
        sampleNonHeap();
        sampleGc();
        samplePools();
    }

    /**
     * Counts IllegalArgumentException failures from non-heap reads. Other failures disable the
     * group at once without counting.
     */
    private int nonHeapErrors;

    private void sampleNonHeap() {
        if (nonHeapDisabled)
            return;

        try {
            MemoryUsage nonHeap = memoryBean.getNonHeapMemoryUsage();

            nonHeapUsed.report(nonHeap.getUsed() / MEGABYTE);
            nonHeapCommitted.report(nonHeap.getCommitted() / MEGABYTE);

            if (!nonHeapMaxDisabled) {
                long max = nonHeap.getMax();
                // getMax() gives -1 when no limit is defined. In that case neither max nor percent
                // is reported, but used and committed still are.
                if (max != -1) {
                    nonHeapMax.report(max / MEGABYTE);
                    // Multiplying by 1.0 first makes this a floating-point division. For example,
                    // 512 MB used of a 2048 MB max gives 0.25 * 100 = 25, where long division
                    // would give 0 before the * 100.
                    nonHeapPercent.report((long) (nonHeap.getUsed() * 1.0 / max * 100));
                }
            }

        } catch (IllegalArgumentException e) {
            // The post-increment compares the old count. With MAX_ERRORS of 2, the first three
            // failures see 0, 1 and 2 and carry on, and the fourth sees 3 > 2 and disables the
            // group. The earlier failures are not logged.
            if (nonHeapErrors++ > MemoryUsageMonitor.MAX_ERRORS) {
                logger.info(messages[21] + e);
                nonHeapDisabled = true;
            }
        } catch (Throwable t) {
            logger.warn(messages[21], t);
            nonHeapDisabled = true;
        }
    }

    /**
     * Uses the same counting scheme as nonHeapErrors, kept separately so that one group's failures
     * do not disable the other.
     */
    private int heapErrors;

    private void sampleHeap() {
        if (heapDisabled)
            return;

        try {
            MemoryUsage heap = memoryBean.getHeapMemoryUsage();

            heapUsed.report(heap.getUsed() / MEGABYTE);
            heapCommitted.report(heap.getCommitted() / MEGABYTE);

            long max = heap.getMax();
            if (max != -1) { // -1 if max heap size not defined
                heapMax.report(max / MEGABYTE);
                // The cast truncates toward zero, so 99.9 percent reports as 99.
                heapPercent.report((long) (heap.getUsed() * 1.0 / max * 100));
            }
        } catch (IllegalArgumentException e) {
            if (heapErrors++ > MemoryUsageMonitor.MAX_ERRORS) {
                logger.info(messages[25] + e);
                heapDisabled = true;
            }
        } catch (Throwable t) {
            logger.warn(messages[25], t);
            heapDisabled = true;
        }
    }

    /**
     * Reports the totals straight from the beans, not differences between samples. The overall
     * time is young time plus old time, or just one of them when only one collector was found.
     */
    private void sampleGc() {
        if (gcDisabled)
            return;

        try {
            long totalTime = 0;
            if (youngGc != null) {
                youngCount.report(youngGc.getCollectionCount());
                youngTime.report(youngGc.getCollectionTime());
                // This is an assignment rather than += because it is the first term of the sum.
                totalTime = youngGc.getCollectionTime();
            }
            if (oldGc != null) {
                oldCount.report(oldGc.getCollectionCount());
                oldTime.report(oldGc.getCollectionTime());
                totalTime += oldGc.getCollectionTime();
            }

            // totalGcTime is created under this same condition in registerGcMetrics.
            if (oldGc != null || youngGc != null) {
                totalGcTime.report(totalTime);
            }

        } catch (Throwable t) {
            // A single failure stops GC sampling for both collectors.
            logger.warn(messages[45], t);
            gcDisabled = true;
        }
    }

    private void samplePools() {
        if (poolsDisabled)
            return;

        // Uses the iterator directly so that a failing pool can be dropped with it.remove(), which
        // takes it out of memoryPools for every later sample.
        Iterator<MemoryPoolMXBean> it = memoryPools.iterator();

        for (; it.hasNext();) {
            MemoryPoolMXBean memPool = it.next();

            try {
                MemoryUsage usage = memPool.getUsage();
                // Each pool's node is built fresh from rootNode on every sample and is keyed by
                // the pool's name.
                MetricNode poolNode = rootNode.copy();
                poolNode.addKeyValue(messages[50], memPool.getName());

                metricFactory.getGaugeMetric(poolNode, messages[3], context).report(usage.getUsed() / MEGABYTE);
                metricFactory.getGaugeMetric(poolNode, messages[10], context).report(usage.getCommitted() / MEGABYTE); // committed
                // An undefined max of -1 reaches here as -1 / MEGABYTE, which integer division
                // truncates to 0.
                metricFactory.getGaugeMetric(poolNode, messages[5], context).report(usage.getMax() / MEGABYTE);

            } catch (IllegalArgumentException e) {
                // Error counters are kept per pool bean and created on that pool's first
                // IllegalArgumentException. Entries stay in the map after their pool is removed.
                BatchCounter errorCount = poolErrorCounts.get(memPool);
                if (errorCount == null) {
                    errorCount = new BatchCounter(0);
                    poolErrorCounts.put(memPool, errorCount);
                }
                // Once a pool's count passes MAX_ERRORS, the pool is logged once and dropped, and
                // its earlier failures go unlogged.
                if (errorCount.incrementAndGet() > MemoryUsageMonitor.MAX_ERRORS) {
                    logger.info(messages[49] + memPool.getName() + messages[48] + e);
                    it.remove();
                }
            } catch (Throwable t) {
                logger.warn(messages[49] + memPool.getName() + messages[48], t);
                // Any other error drops the pool the first time it happens.
                it.remove();
            }

        }
    }

    /**
     * Returns the first collector, in the platform list's order, whose name exactly equals an
     * entry in youngGcNames, so the set's iteration order does not change the result. The
     * collected names are used only in the warning logged when nothing matches. Any exception is
     * logged and also yields null.
     */
    private GarbageCollectorMXBean findYoungGc() {

        try {
            StringBuilder availableGcList = new StringBuilder();
            List<GarbageCollectorMXBean> garbageCollectors = ManagementFactory.getGarbageCollectorMXBeans();

            for (GarbageCollectorMXBean gc : garbageCollectors) {
                availableGcList.append(gc.getName()).append(messages[15]);

                for (String validName : youngGcNames) {
                    if (gc.getName().equals(validName)) {
                        logger.info(messages[22] + gc.getName());
                        return gc;
                    }
                }
            }

            // Reached only when no collector matched, and the warning lists every collector name
            // that was seen.
            logger.warn(messages[17] + availableGcList.toString() + messages[14] + messages[24]
                    + messages[16]);
            return null;
        } catch (Throwable t) {
            logger.warn(messages[23], t);
        }

        return null;

    }

    /**
     * Runs the same search as findYoungGc but against oldGcNames, with its own separate pass over
     * the bean list.
     */
    private GarbageCollectorMXBean findOldGc() {

        try {
            StringBuilder availableGcList = new StringBuilder();
            List<GarbageCollectorMXBean> garbageCollectors = ManagementFactory.getGarbageCollectorMXBeans();

            for (GarbageCollectorMXBean gc : garbageCollectors) {
                availableGcList.append(gc.getName()).append(messages[15]);

                for (String validName : oldGcNames) {
                    if (gc.getName().equals(validName)) {
                        logger.info(messages[20] + gc.getName());
                        return gc;
                    }
                }
            }

            logger.warn(messages[17] + availableGcList.toString() + messages[14] + messages[18]
                    + messages[16]);
            return null;
        } catch (Throwable t) {
            logger.warn(messages[19], t);
        }

        return null;

    }

    /**
     * Builds one ERROR-severity agent event, stamped with the current time and carrying the given
     * text. It sends the event at once through the kernel with the configured event context.
     */
    private void postJvmEvent(String message) {

        AgentEventData eventData = new AgentEventData(TimeUtil.now(), NotificationSeverity.ERROR,
                EventType.AGENT_EVENT, null, message);

        EventContext evtContext = AgentConfiguration.getEventContext();

        AgentEventSender eventSender = new AgentEventSender(eventData, kernelSpi, evtContext);
        eventSender.send();
    }


    // Checks the JVM name, version and input arguments; on a match, warns and posts an agent event.
    private boolean isUnsupportedJvm() {
        // Stays false unless every nested check passes. An exception anywhere, such as a missing
        // system property making contains throw, is logged and also yields false.
        boolean isContender = false;

        try {

            String version = System.getProperty(messages[28]);
            String jvmName = System.getProperty(messages[34]);

            if (jvmName.contains(JVM_NAME_MARKER)) {
                if (version.startsWith(VERSION_PREFIX)) {
                    // Collator compares the two strings by locale text rules, not as numbers.
                    if (Collator.getInstance().compare(version, VERSION_LIMIT) < 0) {
                        RuntimeMXBean jmx = ManagementFactory.getRuntimeMXBean();
                        List<String> args = jmx.getInputArguments();
                        if (args != null) {
                            for (String s : args) {
                                // Only the first matching argument counts, and the break limits
                                // the warning and event to one per call.
                                if (s.contains(JVM_FLAG)) {
                                    isContender = true;

                                    logger.warn(messages[32] + version
                                     + messages[33] + jvmName
                                                    + messages[30]
                                                    + messages[29] + messages[26] + VERSION_LIMIT
                                                    + messages[31]);

                                    postJvmEvent(messages[27]);

                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            logger.error(messages[35], t);
        }
        return isContender;
    }

    /**
     * Keyed by the bean object itself, so each pool's count follows whatever equality that bean
     * class defines.
     */
    private final Map<MemoryPoolMXBean, BatchCounter> poolErrorCounts = new HashMap<MemoryPoolMXBean, BatchCounter>();

    /**
     * A result of -1 means no CPU sink was supplied; otherwise the sink's own value is passed
     * through.
     */
    public long getYoungCollectorValue() {
        long cpu = -1;
        if (cpuSink != null) {
            cpu = cpuSink.getYoungCollectorValue();
        }
        return cpu;
    }

    public long getOldCollectorValue() {
        long cpu = -1;
        if (cpuSink != null) {
            cpu = cpuSink.getOldCollectorValue();
        }
        return cpu;
    }

    /**
     * Reads fresh usage from the bean on each call and returns null only when the JVM check left
     * memoryBean unset.
     */
    public MemoryUsage getHeapMemoryUsage() {
        if (memoryBean != null) {
            return memoryBean.getHeapMemoryUsage();
        }
        return null;
    }

    /**
     * Defaults to true and returns false only when the registry exists and reports that perm gen
     * is not available.
     */
    public boolean isPermGenAvailableForRetransform() {
        boolean retransformAvailable = true;

        final JmxBeanRegistry jmx = JmxBeanRegistry.getInstance();
        if (jmx != null) {
            retransformAvailable = jmx.isPermGenAvailable();
        }
        return retransformAvailable;
    }

    /**
     * Sized 51 for indices 0 to 50. Static initializers run in source order, so any initializer
     * above this line would see messages as null, and none of them read it.
     */
    private static final String[] messages = new String[50 + 1];
    /**
     * Returns a new char array from its input. Only a one-character input gets an extra XOR here
     * before decodeString applies its key; longer inputs pass through unchanged.
     */
    private static char[] decodeChars(String data) {
        char[] chars = data.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x57;
        }

        return chars;
    }

    // XOR-decodes the string constants with a five-character key.
    private static String decodeString(char[] chars) {
        // The key repeats every five positions, chosen by i % 5. The array is changed in place
        // before it becomes a String.
        int n = chars.length;
        for (int i = 0; i < n; i++) {
            char k = 0;
            switch (i % 5) {
            case 0:
                k = 0x5e;
                break;
            case 1:
                k = 0x68;
                break;
            case 2:
                k = 0x5e;
                break;
            case 3:
                k = 0x1f;
                break;

            default:
                k = 0x57;
            }

            chars[i] = (char) (chars[i] ^ k);
        }

        // intern() returns the pooled instance, so equal decoded constants share one String
        // object.
        return new String(chars).intern();
    }

    static {
        messages[0] = decodeString(decodeChars(""));
        messages[1] = decodeString(decodeChars(""));
        messages[2] = decodeString(decodeChars(""));
        messages[3] = decodeString(decodeChars(""));
        messages[4] = decodeString(decodeChars(""));
        messages[5] = decodeString(decodeChars(""));
        messages[6] = decodeString(decodeChars(""));
        messages[7] = decodeString(decodeChars(""));
        messages[8] = decodeString(decodeChars(""));
        messages[9] = decodeString(decodeChars(""));
        messages[10] = decodeString(decodeChars(""));
        messages[11] = decodeString(decodeChars(""));
        messages[12] = decodeString(decodeChars(""));
        messages[13] = decodeString(decodeChars(""));
        messages[14] = decodeString(decodeChars(""));
        messages[15] = decodeString(decodeChars(""));
        messages[16] = decodeString(decodeChars(""));
        messages[17] = decodeString(decodeChars(""));
        messages[18] = decodeString(decodeChars(""));
        messages[19] = decodeString(decodeChars(""));
        messages[20] = decodeString(decodeChars(""));
        messages[21] = decodeString(decodeChars(""));
        messages[22] = decodeString(decodeChars(""));
        messages[23] = decodeString(decodeChars(""));
        messages[24] = decodeString(decodeChars(""));
        messages[25] = decodeString(decodeChars(""));
        messages[26] = decodeString(decodeChars(""));
        messages[27] = decodeString(decodeChars(""));
        messages[28] = decodeString(decodeChars(""));
        messages[29] = decodeString(decodeChars(""));
        messages[30] = decodeString(decodeChars(""));
        messages[31] = decodeString(decodeChars(""));
        messages[32] = decodeString(decodeChars(""));
        messages[33] = decodeString(decodeChars(""));
        messages[34] = decodeString(decodeChars(""));
        messages[35] = decodeString(decodeChars(""));
        messages[36] = decodeString(decodeChars(""));
        messages[37] = decodeString(decodeChars(""));
        messages[38] = decodeString(decodeChars(""));
        messages[39] = decodeString(decodeChars(""));
        messages[40] = decodeString(decodeChars(""));
        messages[41] = decodeString(decodeChars(""));
        messages[42] = decodeString(decodeChars(""));
        messages[43] = decodeString(decodeChars(""));
        messages[44] = decodeString(decodeChars(""));
        messages[45] = decodeString(decodeChars(""));
        messages[46] = decodeString(decodeChars(""));
        messages[47] = decodeString(decodeChars(""));
        messages[48] = decodeString(decodeChars(""));
        messages[49] = decodeString(decodeChars(""));
        messages[50] = decodeString(decodeChars(""));
        logger = Logger.getLogger(decodeString(decodeChars("")));
    }

}
