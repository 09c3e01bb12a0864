/*
 * Holds the snapshot subsystem's settings in static fields and hands per-transaction snapshot work
 * to a SnapshotService and a SnapshotManager2. The kernel calls setServiceContext, then configure,
 * then start, then allServicesStarted. setServiceContext registers this object for live changes to
 * the keys in propertyKeys. configure copies every setting from ConfigData into the statics, and
 * start builds the SnapshotService, the SnapshotRegistry and the capture rules. After that,
 * servicePropertyChanged updates single statics at runtime, and update, called by the transaction
 * monitor, can divert several limit changes into a ConfigOverrides object. Observers added through
 * addObserver are notified after each configuration pass.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernelContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentStopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.SnapshotPolicyManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ExactMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationLookup;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSettings;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.ServiceRegistry;
import com.fenvetra.ee.agent.util.ClockProvider;
import com.fenvetra.ee.agent.util.ExitCallTypes;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElementPool;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotDataCache;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.ConfigPropertyReader;
import com.fenvetra.ee.util.PropertyFlags;
import com.fenvetra.ee.util.PropertyUtil;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.CounterState;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.ee.util.string.StringConversions;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Service for managing snapshots.
 */
public class SnapshotService3 implements SnapshotContext, ServicePropertyListener, Observer {

    /** Logger. */
    private static final Logger LOG;

    /**
     * Read in configure and changed at runtime by servicePropertyChanged. While configOverrides is
     * non-null, runtime changes go into the overrides instead of this field. resetRuntimeCaches
     * sets it to Integer.MAX_VALUE.
     */
    public static volatile int callStackLimit = 20;

    private static final String callStackLimitKey;

    /**
     * A Counter rather than an int, so code holding this object sees setValue changes.
     * resetRuntimeCaches assigns a new CounterState, and any reference taken earlier keeps
     * pointing at the old instance.
     */
    public static volatile Counter callStackCounter = new CounterState(20);

    public static final String callStackCounterKey;

    /**
     * Follows the same rules as callStackCounter: default 5, updated through setValue, and
     * replaced by a new instance in resetRuntimeCaches.
     */
    public static volatile Counter errorCounter = new CounterState(5);

    private static final String errorCounterKey;

    /**
     * Default 50. Unlike callStackCounter and errorCounter, a runtime change always writes this
     * counter directly, even when configOverrides is set, and resetRuntimeCaches leaves it alone.
     */
    public static volatile Counter stallCounter = new CounterState(50);

    private static final String stallCounterKey;

    /**
     * Default 5. start adds it to pendingLimit to derive the fallback queue size for the interval
     * bounds.
     */
    public static volatile int lowThreshold = 5;

    private static final String lowThresholdKey;

    /**
     * Overridable limit: while configOverrides is set, runtime changes land in the overrides, and
     * resetRuntimeCaches raises it to Integer.MAX_VALUE.
     */
    public static volatile int bufferSize = 20;

    private static final String bufferSizeKey;

    /**
     * Overridable in the same way as bufferSize, default 100.
     */
    public static volatile int maxRetries = 100;

    private static final String maxRetriesKey;

    /**
     * Written by configure and by servicePropertyChanged, with no override handling; the runtime
     * branch assigns it directly.
     */
    public static int batchCount = 50;

    public static final String batchCountKey;

    public static volatile int queueCapacity = 500;

    static final String queueCapacityKey;

    /**
     * Caps how many tracked exit calls a Candidate records. Once getExitCallCount reaches this
     * value, handleExitPoint marks the calls truncated and recordExitCall flags overflow.
     */
    public static volatile int segmentLimit = 100;

    static final String segmentLimitKey;

    public static volatile int pollBatch = 100;

    private static final String pollBatchKey;

    /**
     * The value under this key is stored in SnapshotConfig2.flushIntervalSeconds, not in this
     * class. getFlushInterval treats 10 as a special value.
     */
    public static final String flushIntervalKey;

    /**
     * The value under this key is stored in SnapshotConfig2.batchSize.
     */
    public static final String batchSizeKey;

    public static volatile int decodedStrings = 1000;

    private static final String decodedStringsKey;

    public static volatile int bufferLimit = 1000;

    private static final String bufferLimitKey;

    /**
     * Passed to AgentConfiguration.setMinIntervalBound in start. A later property change only
     * updates this field and does not call the bound setter again.
     */
    public static volatile int minIntervalSeconds = 2;

    private static final String minIntervalKey;

    /**
     * Passed to AgentConfiguration.setRetryIntervalBound in start. Like minIntervalSeconds, a
     * runtime change updates only the field.
     */
    public static volatile int retryIntervalSeconds = 1;

    private static final String retryIntervalKey;

    public static volatile int maxCacheEntries = 20;

    private static final String maxCacheEntriesKey;

    public static volatile boolean verboseLogging = false;

    private static final String verboseLoggingKey;

    public static volatile boolean stackTraceEnabled = true;

    private static final String stackTraceEnabledKey;

    /**
     * Only configure reads this key; servicePropertyChanged has no branch for it.
     */
    public static volatile int maxEvents = 10000;

    private static final String maxEventsKey;

    public static final String maxQueueSizeKey;

    public static final String retryLimitKey;

    public static final String retryCountKey;

    public static final String captureEnabledKey;

    public static final String maxDepthKey;

    public static volatile boolean tracingEnabled = false;

    public static final String tracingEnabledKey;

    public static volatile int droppedLimit = 0;

    public static final String droppedLimitKey;

    public static volatile int failureLimit = 10;

    public static final String failureLimitKey;

    public static volatile boolean legacyMode = false;

    public static final String legacyModeKey;

    public static volatile int maxPayloadSize = 200;

    public static final String maxPayloadSizeKey;

    public static volatile int sendTimeoutMs = 5000;

    public static final String sendTimeoutKey;

    public static volatile int idleTimeoutMs = 1800000;

    public static final String idleTimeoutKey;

    public static volatile int retryBackoff = 2;

    public static final String retryBackoffKey;

    public static volatile boolean verifyChecksum = false;

    public static final String verifyChecksumKey;

    public static int hashSeed = 49;

    public static final String hashSeedKey;

    public static int maxHashIndex = 999;

    public static final String maxHashIndexKey;

    public static boolean lightweightMode = false;

    public static final String lightweightModeKey;

    /**
     * Seeded in the static block from PropertyFlags, then possibly overridden by configure and at
     * runtime. A runtime change falls back to false, not to the current value, when the text does
     * not parse.
     */
    public static final String deepSnapshotsKey;

    public static volatile boolean deepSnapshots;

    public static final String callStackSettingKey;

    /**
     * Final and created with value 0 in the static block. Configuration changes its value in place
     * through setValue.
     */
    public static final Counter sampleCounter;

    public static final String sampleCounterKey;

    public static volatile int snapshotCapacity = 200;

    private static final String snapshotCapacityKey;

    public static volatile int pendingLimit = 100;

    private static final String pendingLimitKey;

    public static volatile int waitLimit = 100;

    private static final String waitLimitKey;

    public static volatile int timeoutMs = 6000;

    private static final String timeoutKey;

    public static volatile boolean recordEnabled = false;

    public static final String recordEnabledKey;

    public static volatile boolean debugEnabled = false;

    public static final String debugEnabledKey;

    public static volatile boolean exitCallsEnabled = false;

    public static final String exitCallsEnabledKey;

    /**
     * Starts at Integer.MAX_VALUE until configure or a runtime change sets it. getMaxTransactions
     * exposes it.
     */
    public static volatile int maxTransactions = Integer.MAX_VALUE;

    public static final String maxTransactionsKey;

    public static volatile boolean errorSnapshotEnabled = false;

    public static final String errorSnapshotEnabledKey;

    public static volatile boolean hotspotCaptureEnabled = false;

    public static final String hotspotCaptureEnabledKey;

    public static volatile boolean detailModeEnabled = false;

    public static final String detailModeEnabledKey;

    /**
     * getLowThreshold returns this field, not lowThreshold.
     */
    public static volatile int lowThresholdValue = 0;

    public static final String lowThresholdValueKey;

    public static volatile int maxLatency = 5;

    public static final String maxLatencyKey;

    public static volatile int minLatency = 5;

    public static final String minLatencyKey;

    public static volatile int sampleRate = 5;

    public static final String sampleRateKey;

    public static volatile boolean instrumentationEnabled = true;

    public static final String instrumentationEnabledKey;

    /**
     * Created in the static block before any addObserver call can reach it. The end of configure
     * and the end of servicePropertyChanged each call notifyObservers on it.
     */
    private static final Observable configObservable;

    /**
     * Starts false. Switching it to true calls ServiceRegistry.enable, and isClosed returns its
     * negation.
     */
    private static volatile boolean snapshotEnabled;

    public static final String snapshotEnabledKey;

    public static final String asyncCallsEnabledKey;

    /**
     * Seeded from PropertyFlags with default true. start passes it to the SnapshotService
     * constructor, and a runtime change forwards it through setDeepDiveEnabled.
     * isInstrumentationActive returns it.
     */
    private static volatile boolean asyncCallsEnabled;

    /**
     * getSnapshotInterval exposes this value. A runtime change is logged only when the value
     * actually differs.
     */
    private static volatile int maxSnapshotBytes = 500;

    public static final String maxSnapshotBytesKey;

    /**
     * Besides setting the snapshot queue size, configure uses it as the fallback when reading
     * maxStackDepth.
     */
    private static volatile int pendingQueueSize = 100;

    public static final String pendingQueueSizeKey;

    private static volatile boolean monitoringEnabled = true;

    public static final String monitoringEnabledKey;

    private static volatile boolean callGraphEnabled = true;

    public static final String callGraphEnabledKey;

    /**
     * Read only in configure. When true, allServicesStarted creates no infoProvider, so
     * getInfoProvider and getMetrics return null.
     */
    private static volatile boolean forceHotspot = false;

    public static final String forceHotspotKey;

    /**
     * Pushed to infoProvider when the provider is created and on each runtime change.
     */
    private static volatile boolean infoDetailMode = false;

    public static final String infoDetailModeKey;

    /**
     * start reads this key straight from the raw configMap to choose the initial call-stack mode.
     * A runtime change calls SnapshotService.switchCallStackMode.
     */
    private static final String callStackActiveKey;

    /** Service context. */
    private ServiceContext serviceContext;

    /**
     * Static and created in start, so the static lookups getEntry, hasEntry, register and
     * recordCall work only after start has run. findTarget checks it for null.
     */
    private static SnapshotRegistry snapshotRouter;

    /** Snapshot Manager. */
    private SnapshotService snapshotManager;

    /** Agent configuration. */
    private Map<String, String> configMap;

    /**
     * Created in setServiceContext and configured at the end of configure. start initializes it
     * with the SnapshotService, and allServicesStarted calls ensureStarted on it. hotDisable
     * pauses it and hotEnable resumes it. getCallStackContext and getSnapshotManager both return
     * this same object.
     */
    private SnapshotManager2 callStackContext;

    /**
     * Static and null until allServicesStarted runs. It stays null when forceHotspot is set.
     */
    private static SnapshotMetrics infoProvider;

    /** List of managed config entries. */
    private static final Set<String> propertyKeys = new HashSet<String>(16);

    /**
     * Non-null only between update(true) and update(false). While it exists, runtime changes to
     * the overridable limits (callStackLimit, callStackCounter, errorCounter, lowThreshold,
     * pendingLimit, snapshotCapacity, bufferSize, maxRetries, waitLimit, timeoutMs,
     * flushIntervalSeconds) are stored in it instead of in the live fields.
     */
    private volatile ConfigOverrides configOverrides;

    /**
     * The declared default of 500 does not survive configure. There it is reread under messages[7]
     * with pendingQueueSize as the fallback, which gives 100 with defaults.
     */
    public static volatile int maxStackDepth = 500;

    public static final int EXIT_CALL_TIME_THRESHOLD = 10;

    public static final int EXIT_CALL_COUNT_THRESHOLD = 5;

    public static volatile boolean alwaysParameterizeSql = false;

    public static volatile int batchSize = 100;

    public static volatile int concurrentSnapshotLimit = 20;

    public static volatile int forcedSnapshotLimit = 5;

    public static volatile int queuedSnapshotLimit = 100;

    public static final AtomicInteger startSnapshotLimit = new AtomicInteger(10);

    public static volatile int defaultCapacity = 100;

    public static volatile boolean frameExclusionEnabled = true;

    public static volatile int hotspotConfig = 64;

    public static volatile int maxCallGraphElements = 5000;

    public static volatile int maxTrackedValue = 10000;

    public static volatile int maxTriggers = 100;

    public static volatile int pollInterval = 10;

    public static volatile int primaryLimit = 20;

    public static volatile int secondaryLimit = 50;

    public static volatile int processBufferLimitKb = 2048;

    public static volatile int segmentBufferLimitKb = 2048;

    public static volatile int reschedulingThreshold = 10;

    public static volatile String stateLabel = "disabled";

    public static volatile boolean trackingEnabled = true;

    public static volatile boolean txnSnapshotProvisionActive = false;

    public static volatile boolean cpuProfilingEnabled = false;

    public static volatile boolean globalCpuCollection = false;

    /**
     * Thirty strings filled in the static block. Index 18 is the service name, and indices 7, 15,
     * 24 and 29 are used as property keys. The others serve as log texts or String.format
     * patterns.
     */
    private static final String[] messages;

    static {
        // Each key is produced by decodeChars then decodeString. Both methods touch no static
        // field, so they can run before LOG, propertyKeys or messages exist.
        maxHashIndexKey = decodeString(decodeChars(""));
        queueCapacityKey = decodeString(decodeChars(""));
        batchCountKey = decodeString(decodeChars(""));
        debugEnabledKey = decodeString(decodeChars(""));
        hashSeedKey = decodeString(decodeChars(""));
        forceHotspotKey = decodeString(decodeChars(""));
        sendTimeoutKey = decodeString(decodeChars(""));
        deepSnapshotsKey = decodeString(decodeChars(""));
        recordEnabledKey = decodeString(decodeChars(""));
        detailModeEnabledKey = decodeString(decodeChars(""));
        monitoringEnabledKey = decodeString(decodeChars(""));
        callStackCounterKey = decodeString(decodeChars(""));
        maxQueueSizeKey = decodeString(decodeChars(""));
        maxEventsKey = decodeString(decodeChars(""));
        lowThresholdValueKey = decodeString(decodeChars(""));
        maxLatencyKey = decodeString(decodeChars(""));
        batchSizeKey = decodeString(decodeChars(""));
        callGraphEnabledKey = decodeString(decodeChars(""));
        pendingLimitKey = decodeString(decodeChars(""));
        pendingQueueSizeKey = decodeString(decodeChars(""));
        stackTraceEnabledKey = decodeString(decodeChars(""));
        maxDepthKey = decodeString(decodeChars(""));
        minLatencyKey = decodeString(decodeChars(""));
        hotspotCaptureEnabledKey = decodeString(decodeChars(""));
        maxRetriesKey = decodeString(decodeChars(""));
        verboseLoggingKey = decodeString(decodeChars(""));
        captureEnabledKey = decodeString(decodeChars(""));
        snapshotEnabledKey = decodeString(decodeChars(""));
        retryLimitKey = decodeString(decodeChars(""));
        asyncCallsEnabledKey = decodeString(decodeChars(""));
        decodedStringsKey = decodeString(decodeChars(""));
        sampleCounterKey = decodeString(decodeChars(""));
        snapshotCapacityKey = decodeString(decodeChars(""));
        flushIntervalKey = decodeString(decodeChars(""));
        errorCounterKey = decodeString(decodeChars(""));
        retryIntervalKey = decodeString(decodeChars(""));
        retryCountKey = decodeString(decodeChars(""));
        maxCacheEntriesKey = decodeString(decodeChars(""));
        lightweightModeKey = decodeString(decodeChars(""));
        minIntervalKey = decodeString(decodeChars(""));
        exitCallsEnabledKey = decodeString(decodeChars(""));
        stallCounterKey = decodeString(decodeChars(""));
        callStackLimitKey = decodeString(decodeChars(""));
        pollBatchKey = decodeString(decodeChars(""));
        droppedLimitKey = decodeString(decodeChars(""));
        verifyChecksumKey = decodeString(decodeChars(""));
        retryBackoffKey = decodeString(decodeChars(""));
        waitLimitKey = decodeString(decodeChars(""));
        infoDetailModeKey = decodeString(decodeChars(""));
        instrumentationEnabledKey = decodeString(decodeChars(""));
        segmentLimitKey = decodeString(decodeChars(""));
        maxSnapshotBytesKey = decodeString(decodeChars(""));
        legacyModeKey = decodeString(decodeChars(""));
        callStackActiveKey = decodeString(decodeChars(""));
        bufferSizeKey = decodeString(decodeChars(""));
        callStackSettingKey = decodeString(decodeChars(""));
        sampleRateKey = decodeString(decodeChars(""));
        bufferLimitKey = decodeString(decodeChars(""));
        failureLimitKey = decodeString(decodeChars(""));
        maxTransactionsKey = decodeString(decodeChars(""));
        timeoutKey = decodeString(decodeChars(""));
        lowThresholdKey = decodeString(decodeChars(""));
        errorSnapshotEnabledKey = decodeString(decodeChars(""));
        idleTimeoutKey = decodeString(decodeChars(""));
        maxPayloadSizeKey = decodeString(decodeChars(""));
        tracingEnabledKey = decodeString(decodeChars(""));

        // All indices from 0 to 29 are filled here, before getName or any log call can read them.
        messages = new String[30];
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

        // LOG is assigned only after the keys and messages. Neither decode method logs, so the
        // earlier calls do not depend on it.
        LOG = Logger.getLogger(decodeString(decodeChars("")));

        // Gives deepSnapshots a starting value before configure runs, so
        // isShouldOptimizeCustomActivityHandOffCallForSampling has a defined answer from class
        // load.
        deepSnapshots = PropertyFlags.getBoolean(deepSnapshotsKey, false);
        sampleCounter = new CounterState(0);
        configObservable = new ConfigObservable();
        // Seeds asyncCallsEnabled from PropertyFlags with default true. configure then uses this
        // value as its fallback.
        asyncCallsEnabled = PropertyFlags.getBoolean(asyncCallsEnabledKey, true);

        // Builds the key set passed to registerConfigPropertyChangeListener in setServiceContext.
        // A key left out of this set, such as maxEventsKey or forceHotspotKey, is read only by
        // configure. Since this is a HashSet, a repeated key is stored once.
        propertyKeys.add(callStackLimitKey);
        propertyKeys.add(callStackCounterKey);
        propertyKeys.add(errorCounterKey);
        propertyKeys.add(stallCounterKey);
        propertyKeys.add(lowThresholdKey);
        propertyKeys.add(bufferSizeKey);
        propertyKeys.add(maxRetriesKey);
        propertyKeys.add(batchCountKey);
        propertyKeys.add(queueCapacityKey);
        propertyKeys.add(segmentLimitKey);
        propertyKeys.add(pollBatchKey);
        propertyKeys.add(flushIntervalKey);
        propertyKeys.add(decodedStringsKey);
        propertyKeys.add(minIntervalKey);
        propertyKeys.add(retryIntervalKey);
        propertyKeys.add(maxCacheEntriesKey);
        propertyKeys.add(verboseLoggingKey);
        propertyKeys.add(batchSizeKey);
        propertyKeys.add(maxQueueSizeKey);
        propertyKeys.add(tracingEnabledKey);
        propertyKeys.add(droppedLimitKey);
        propertyKeys.add(failureLimitKey);
        propertyKeys.add(legacyModeKey);
        propertyKeys.add(maxPayloadSizeKey);
        propertyKeys.add(sendTimeoutKey);
        propertyKeys.add(idleTimeoutKey);
        propertyKeys.add(retryBackoffKey);
        propertyKeys.add(verifyChecksumKey);
        propertyKeys.add(hashSeedKey);
        propertyKeys.add(maxHashIndexKey);
        propertyKeys.add(lightweightModeKey);
        propertyKeys.add(deepSnapshotsKey);
        propertyKeys.add(callStackSettingKey);
        propertyKeys.add(stackTraceEnabledKey);
        propertyKeys.add(sampleCounterKey);
        propertyKeys.add(pendingLimitKey);
        propertyKeys.add(snapshotCapacityKey);
        propertyKeys.add(waitLimitKey);
        propertyKeys.add(timeoutKey);
        propertyKeys.add(retryLimitKey);
        propertyKeys.add(callStackActiveKey);
        propertyKeys.add(recordEnabledKey);
        propertyKeys.add(debugEnabledKey);
        propertyKeys.add(exitCallsEnabledKey);
        propertyKeys.add(maxTransactionsKey);
        propertyKeys.add(errorSnapshotEnabledKey);
        propertyKeys.add(hotspotCaptureEnabledKey);
        propertyKeys.add(detailModeEnabledKey);
        propertyKeys.add(instrumentationEnabledKey);
        propertyKeys.add(lowThresholdValueKey);
        propertyKeys.add(maxLatencyKey);
        propertyKeys.add(minLatencyKey);
        propertyKeys.add(sampleRateKey);
        propertyKeys.add(maxDepthKey);
        propertyKeys.add(snapshotEnabledKey);
        propertyKeys.add(pendingQueueSizeKey);
        propertyKeys.add(monitoringEnabledKey);
        propertyKeys.add(asyncCallsEnabledKey);
        propertyKeys.add(maxSnapshotBytesKey);
        propertyKeys.add(callGraphEnabledKey);
        propertyKeys.add(infoDetailModeKey);
        // Registers the messages[7] key so live changes reach the maxStackDepth branch of
        // servicePropertyChanged.
        propertyKeys.add(messages[7]);
    }

    /**
     * The same string is used as the service name when registering the property listener, so
     * changes arrive under this name.
     */
    public String getName() {
        return messages[18];
    }

    @Override
    public void setServiceContext(final ServiceContext serviceContext) {
        // This must run before configure, which calls callStackContext.configure, and before
        // start, which reads serviceContext. Once the listener is registered,
        // servicePropertyChanged can be called at any time, including before start has assigned
        // snapshotManager.
        this.serviceContext = serviceContext;

        IKernel kernel = serviceContext.getKernel();
        kernel.getConfigManager().registerConfigPropertyChangeListener(messages[18], propertyKeys, this);

        InstrumentationContext instrumentationContext = (InstrumentationContext) serviceContext.getService(InstrumentationContext.class);
        // The SnapshotManager2 is built from the InstrumentationContext looked up in the service
        // context. It is created here so configure and start can use it.
        this.callStackContext = new SnapshotManager2(instrumentationContext, serviceContext);
    }

    @Override
    public void configure(final ConfigData config) throws AgentConfigException {
        // Captures Candidate.flowFlag on entry. The final step of configure depends on this
        // captured value, not on any later change to the flag.
        boolean candidate = Candidate.flowFlag;
        // Kept for start, which reads callStackActiveKey from it and passes the whole map to
        // SnapshotService and CaptureRuleBinder.
        this.configMap = config.getProperties();
        ConfigPropertyReader configUtil = new ConfigPropertyReader(configMap);

        LoggerAdapter logger = new LoggerAdapter(SnapshotService3.LOG);

        // Each getInt or getBoolean call passes the field's current value as the fallback. With no
        // entry for the key, callStackLimit therefore keeps 20, or whatever an earlier pass set.
        callStackLimit = configUtil.getInt(callStackLimitKey, callStackLimit, logger);

        // Counters are updated in place with setValue, so existing holders of the CounterState see
        // the new value.
        callStackCounter.setValue(configUtil.getInt(callStackCounterKey, callStackCounter.getValue(), logger));

        errorCounter.setValue(configUtil.getInt(errorCounterKey, errorCounter.getValue(), logger));

        stallCounter.setValue(configUtil.getInt(stallCounterKey, stallCounter.getValue(), logger));

        lowThreshold = configUtil.getInt(lowThresholdKey, lowThreshold, logger);

        pendingLimit = configUtil.getInt(pendingLimitKey, pendingLimit, logger);

        snapshotCapacity = configUtil.getInt(snapshotCapacityKey, snapshotCapacity, logger);

        bufferSize = configUtil.getInt(bufferSizeKey, bufferSize, logger);

        maxRetries = configUtil.getInt(maxRetriesKey, maxRetries, logger);

        batchCount = configUtil.getInt(batchCountKey, batchCount, logger);

        waitLimit = configUtil.getInt(waitLimitKey, waitLimit, logger);

        timeoutMs = configUtil.getInt(timeoutKey, timeoutMs, logger);

        queueCapacity = configUtil.getInt(queueCapacityKey, queueCapacity, logger);

        segmentLimit = configUtil.getInt(segmentLimitKey, segmentLimit, logger);

        pollBatch = configUtil.getInt(pollBatchKey, pollBatch, logger);

        // The following keys are written to SnapshotConfig2 statics rather than to fields of this
        // class.
        SnapshotConfig2.flushIntervalSeconds = configUtil.getInt(flushIntervalKey, SnapshotConfig2.flushIntervalSeconds, logger);

        SnapshotConfig2.batchSize = configUtil.getInt(batchSizeKey, SnapshotConfig2.batchSize, logger);

        SnapshotConfig2.maxQueueSize = configUtil.getInt(maxQueueSizeKey, SnapshotConfig2.maxQueueSize, logger);

        SnapshotConfig2.retryLimit = configUtil.getInt(retryLimitKey, SnapshotConfig2.retryLimit, logger);

        SnapshotConfig2.retryCount = configUtil.getInt(retryCountKey, SnapshotConfig2.retryCount, logger);

        SnapshotConfig2.captureEnabled = configUtil.getBoolean(captureEnabledKey, SnapshotConfig2.captureEnabled, logger);

        // Unlike the other reads, the fallback here is a fixed 120 rather than the current value,
        // and failureCount is derived from the result. For example, 120 gives 120000 and 300 gives
        // 300000. configure does not clamp the value, while the runtime branch raises anything
        // below 120 to 120.
        SnapshotConfig2.droppedCount = configUtil.getIntValue(messages[15], 120, logger);
        SnapshotConfig2.failureCount = 1000 * SnapshotConfig2.droppedCount;

        tracingEnabled = configUtil.getBoolean(tracingEnabledKey, tracingEnabled, logger);

        decodedStrings = configUtil.getInt(decodedStringsKey, decodedStrings, logger);

        minIntervalSeconds = configUtil.getInt(minIntervalKey, minIntervalSeconds, logger);

        retryIntervalSeconds = configUtil.getInt(retryIntervalKey, retryIntervalSeconds, logger);

        maxCacheEntries = configUtil.getInt(maxCacheEntriesKey, maxCacheEntries, logger);

        verboseLogging = configUtil.getBoolean(verboseLoggingKey, verboseLogging, logger);

        recordEnabled = configUtil.getBoolean(recordEnabledKey, recordEnabled, logger);

        stackTraceEnabled = configUtil.getBoolean(stackTraceEnabledKey, stackTraceEnabled, logger);

        maxEvents = configUtil.getInt(maxEventsKey, maxEvents, logger);

        droppedLimit = configUtil.getInt(droppedLimitKey, droppedLimit, logger);

        failureLimit = configUtil.getInt(failureLimitKey, failureLimit, logger);

        legacyMode = configUtil.getBoolean(legacyModeKey, legacyMode, logger);

        maxPayloadSize = configUtil.getInt(maxPayloadSizeKey, maxPayloadSize, logger);

        sendTimeoutMs = configUtil.getInt(sendTimeoutKey, sendTimeoutMs, logger);

        idleTimeoutMs = configUtil.getInt(idleTimeoutKey, idleTimeoutMs, logger);

        retryBackoff = configUtil.getInt(retryBackoffKey, retryBackoff, logger);

        verifyChecksum = configUtil.getBoolean(verifyChecksumKey, verifyChecksum, logger);

        hashSeed = configUtil.getInt(hashSeedKey, hashSeed, logger);

        maxHashIndex = configUtil.getInt(maxHashIndexKey, maxHashIndex, logger);

        lightweightMode = configUtil.getBoolean(lightweightModeKey, lightweightMode, logger);

        deepSnapshots = configUtil.getBoolean(deepSnapshotsKey, deepSnapshots, logger);

        debugEnabled = configUtil.getBoolean(debugEnabledKey, debugEnabled, logger);

        exitCallsEnabled = configUtil.getBoolean(exitCallsEnabledKey, exitCallsEnabled, logger);

        maxTransactions = configUtil.getInt(maxTransactionsKey, maxTransactions, logger);

        hotspotCaptureEnabled = configUtil.getBoolean(hotspotCaptureEnabledKey, hotspotCaptureEnabled, logger);

        instrumentationEnabled = configUtil.getBoolean(instrumentationEnabledKey, instrumentationEnabled, logger);

        errorSnapshotEnabled = configUtil.getBoolean(errorSnapshotEnabledKey, errorSnapshotEnabled, logger);

        detailModeEnabled = configUtil.getBoolean(detailModeEnabledKey, detailModeEnabled, logger);

        lowThresholdValue = configUtil.getInt(lowThresholdValueKey, lowThresholdValue, logger);

        maxLatency = configUtil.getInt(maxLatencyKey, maxLatency, logger);

        minLatency = configUtil.getInt(minLatencyKey, minLatency, logger);

        sampleRate = configUtil.getInt(sampleRateKey, sampleRate, logger);

        // Read with a null fallback. applyCallStackSetting only acts on a non-empty value, so an
        // absent setting leaves ClockProvider unchanged.
        String callStackSetting = configUtil.getString(callStackSettingKey, null, logger);
        applyCallStackSetting(callStackSetting);

        sampleCounter.setValue(configUtil.getInt(sampleCounterKey, sampleCounter.getValue(), logger));

        pendingQueueSize = configUtil.getInt(pendingQueueSizeKey, pendingQueueSize, logger);
        monitoringEnabled = configUtil.getBoolean(monitoringEnabledKey, monitoringEnabled, logger);

        snapshotEnabled = configUtil.getBoolean(snapshotEnabledKey, snapshotEnabled, logger);

        // Logs the resulting snapshot state using messages[28], filled with messages[13] when
        // enabled and messages[4] when not. The same pair is used for the async and runtime-change
        // logs.
        LOG.info(String.format(messages[28],
                snapshotEnabled ? messages[13] : messages[4]));

        asyncCallsEnabled = configUtil.getBoolean(asyncCallsEnabledKey, asyncCallsEnabled, logger);

        LOG.info(String.format(messages[3],
                asyncCallsEnabled ? messages[13] : messages[4]));

        maxSnapshotBytes = configUtil.getInt(maxSnapshotBytesKey, maxSnapshotBytes, logger);

        LOG.info(String.format(messages[6], maxSnapshotBytes));

        forceHotspot = configUtil.getBoolean(forceHotspotKey, forceHotspot, logger);

        infoDetailMode = configUtil.getBoolean(infoDetailModeKey, infoDetailMode, logger);

        // Both the key and the target live outside this class's key set: messages[29] names the
        // property and SnapshotConfig2.active receives it.
        SnapshotConfig2.active = configUtil.getBoolean(messages[29], SnapshotConfig2.active, logger);

        // This read depends on pendingQueueSize having been read above, because that value is the
        // fallback. Moving this line before the pendingQueueSize read would change the default
        // maxStackDepth.
        maxStackDepth = configUtil.getInt(messages[7], pendingQueueSize, logger);

        // configure only ever enables the registry; turning snapshots off here does not call
        // disable. Only servicePropertyChanged disables it.
        if (snapshotEnabled) {
            ServiceRegistry.getInstance().enable();
        }

        // Runs after all statics are set, so SnapshotManager2 configures itself against the final
        // values.
        this.callStackContext.configure(config);

        // Observers are told after every field, including callStackContext, has been updated.
        configObservable.notifyObservers();
        // When Candidate.flowFlag was set on entry, AFastMethodInterceptor.flowFlag is inverted
        // here.
        if (candidate) {
            AFastMethodInterceptor.flowFlag = !AFastMethodInterceptor.flowFlag;
        }

    }

    /**
     * Shared by configure and the runtime callStackSetting branch. The text is parsed as a boolean
     * with false as the fallback, and ClockProvider is touched only when its state differs. For
     * example, "true" with the clock disabled logs messages[25], enables the clock and returns.
     * "true" with the clock already enabled only logs messages[26] and messages[27] around the
     * value.
     */
    private void applyCallStackSetting(String callStackSetting) {
        if (StringConversions.isNotEmpty(callStackSetting)) {
            boolean enabled = StringConversions.getBoolean(callStackSetting, false);
            if (ClockProvider.getInstance().isEnabled() != enabled) {
                LOG.info(messages[25] + enabled);

                ClockProvider.getInstance().setEnabled(enabled);
                if (!Candidate.flowFlag) {
                    return;
                }
            }
            LOG.info(messages[26] + enabled + messages[27]);
        }
    }

    @Override
    public void start() throws AgentStartException {
        boolean candidate = Candidate.flowFlag;
        // The queue size comes from the messages[24] property if it is present. Otherwise it is
        // (pendingLimit + lowThreshold) * 1.2, truncated to int; with defaults, (100 + 5) * 1.2 =
        // 126.
        String managerQueueSize = PropertyUtil.getProperty(messages[24]);
        int queueSize = StringConversions.getInt(managerQueueSize, (int) ((pendingLimit + lowThreshold) * 1.2));

        if (LOG.isDebugEnabled()) {
            // The debug text records whether the size came from the property (messages[21]) or
            // from the computed fallback (messages[22]).
            String msg = managerQueueSize != null ? messages[21] + queueSize : messages[22] + queueSize;
            LOG.debug(msg);
        }

        IKernel kernel = serviceContext.getKernel();

        AgentServices services = kernel.getLifeCycleManager().getServiceManager().getAgentServices();

        // Two NullHandler instances with different names are built around the same environment,
        // services and config manager. Each becomes the action that AgentConfiguration calls when
        // its bound is exceeded.
        NullHandler minTimeHandler = new NullHandler(messages[23],
                                                         serviceContext.getServiceEnvironment(), services, kernel.getConfigManager(),
                                                         this);
        NullHandler maxRetryHandler = new NullHandler(messages[20],
                                                          serviceContext.getServiceEnvironment(), services, kernel.getConfigManager(),
                                                          this);

        // With CALL_ACTION_IF_BOUND_EXCEEDED, the given handler is invoked when the interval bound
        // is passed. The queue size computed above is used for both bounds.
        AgentConfiguration.setMinIntervalBound(minIntervalSeconds, queueSize, BoundsPolicy.CALL_ACTION_IF_BOUND_EXCEEDED,
                minTimeHandler, new LoggerAdapter(LOG));

        AgentConfiguration.setRetryIntervalBound(retryIntervalSeconds, queueSize, BoundsPolicy.CALL_ACTION_IF_BOUND_EXCEEDED,
                maxRetryHandler, new LoggerAdapter(LOG));

        // The initial call-stack mode is read from the raw config map with false as the fallback.
        // Later switches go through servicePropertyChanged.
        boolean startActive = StringConversions.getBoolean(configMap.get(callStackActiveKey), false);
        // The SnapshotService is assembled from kernel components plus configMap and
        // callStackContext. Every forwarding method below requires this assignment.
        this.snapshotManager = new SnapshotService(
                kernel.getConfigManager().getIConfigChannel(), kernel.getLifeCycleManager().getServiceManager(),
                configMap, this.callStackContext, kernel.getLogsDir(), kernel.getInstrumentation(),
                serviceContext.getServiceEnvironment(), kernel.getConfigManager(),
                startActive, asyncCallsEnabled);
        // The policy handler is registered before startSending, so it is already in place when
        // sending begins. It needs the SnapshotService's CallStackSettings, so it must follow
        // construction.
        registerHandler(new SnapshotPolicyManager(this.snapshotManager.getCallStackConfig()));
        this.snapshotManager.startSending();

        InstrumentationContext instrumentationContext = (InstrumentationContext) serviceContext.getService(InstrumentationContext.class);
        InstrumentationLookup matcherRegistry = instrumentationContext.getMatcherLookup();

        // The cast requires the service context to be an AgentKernelContext; any other type throws
        // ClassCastException here. Creating the registry makes the static lookup methods usable.
        snapshotRouter = new SnapshotRegistry(matcherRegistry,
                ((AgentKernelContext) serviceContext).getInstrumentation());

        // Binds capture rules from the same configMap into the instrumentation context.
        CaptureRuleBinder binder = new CaptureRuleBinder();
        binder.bind(instrumentationContext, configMap);

        // The current dev-mode state is applied directly because this object registers as an
        // observer only afterwards, and it would not otherwise see the state that is already set.
        boolean monitorEnabled = TransactionMonitorService.getTransactionMonitor().isDevModeEnabled();
        if (monitorEnabled) {
            update(null, monitorEnabled);
        }
        TransactionMonitorService.getTransactionMonitor().addObserver(this);
        // SnapshotManager2 gets the SnapshotService only now, after the service has been built and
        // started sending.
        this.callStackContext.initialize(snapshotManager);
        // When AFastMethodInterceptor.flowFlag is set here, Candidate.flowFlag becomes the inverse
        // of its value at entry.
        if (AFastMethodInterceptor.flowFlag) {
            Candidate.flowFlag = !candidate;
        }
    }

    public void allServicesStarted() {
        // Runs after every agent service has started, so SnapshotManager2 can depend on the other
        // services being ready.
        this.callStackContext.ensureStarted();
        if (!forceHotspot) {
            // The info provider is created only when forceHotspot is false, and it immediately
            // receives the current infoDetailMode.
            infoProvider = new SnapshotInfoProvider(this, SnapshotService3.LOG);
            infoProvider.setDetailMode(infoDetailMode);
        }
    }

    @Override
    public void stop() throws AgentStopException {
    }

    public boolean isRawSqlEnabled() {
        // Requires start to have assigned snapshotManager; isShowRawSQL delegates here.
        return this.snapshotManager.getCallStackConfig().isRawSqlEnabled();
    }

    /**
     * Requires start to have created snapshotRouter. findTarget is the variant that tolerates a
     * null registry or a null signature.
     */
    public static SnapshotTarget getEntry(String signature) {
        return snapshotRouter.getEntry(signature);
    }

    public void beginSnapshot(final TransactionContext2 transactionContext) {
        this.snapshotManager.beginSnapshot(transactionContext);
    }

    public SnapshotSettings findSnapshotPolicy(final TransactionContext2 transactionContext) {
        return this.snapshotManager.findSnapshotPolicy(transactionContext);
    }

    public void submitProcessSnapshot(final ProcessSnapshotData processSnapshotData) {
        this.snapshotManager.submitProcessSnapshot(processSnapshotData);
    }

    public void captureSnapshot(final TransactionContext2 transactionContext, final RootNodeDescriptor callStack) {
        // Catching Throwable keeps a capture failure from propagating into the instrumented
        // caller. The failure is logged with the transaction's GUID.
        try {
            this.snapshotManager.captureSnapshot(transactionContext, callStack);
        } catch (Throwable t) {
            LOG.error(messages[19]
                + transactionContext.getGuid() + "", t);
        }
    }

    public void captureSnapshotWithSegment(final TransactionContext2 transactionContext, final ThreadContext threadContext, final RootNodeDescriptor callStack) {
        try {
            // Same containment as captureSnapshot, adding the segment's ThreadContext.
            this.snapshotManager.captureSnapshotWithSegment(transactionContext, threadContext, callStack);
        } catch (Throwable t) {
            LOG.error(messages[19] + transactionContext.getGuid() + "", t);
        }
    }

    public void captureErrorSnapshot(TransactionContext2 transactionContext, long time) {
        try {
            // Failures are logged with messages[16] and not rethrown. captureHotspotSnapshot and
            // reportStallSnapshot below have no such catch.
            snapshotManager.captureErrorSnapshot(transactionContext, time);
        } catch (Throwable t) {
            LOG.error(messages[16], t);
        }
    }

    public void captureHotspotSnapshot(TransactionContext2 transactionContext, HotspotTracker tracker) {
        snapshotManager.captureHotspotSnapshot(transactionContext, tracker);
    }

    public void reportStallSnapshot(TransactionContext2 txContext, ThreadContext threadContext, IConfigurationChannel settings, Thread thread, String name, int depth, boolean force, long durationMs, int sequence) {

        snapshotManager.reportStallSnapshot(txContext, threadContext, settings, thread, name, depth, force, durationMs, sequence);
    }

    public void completeSnapshot(final TransactionContext2 transactionContext) {
        try {
            // Completion errors are logged with messages[17] and the GUID, and then swallowed.
            this.snapshotManager.completeSnapshot(transactionContext);
        } catch (Throwable t) {
            LOG.error(messages[17]
                    + transactionContext.getGuid() + "", t);
        }
    }

    public void register(final MethodMatcher mid,
                         final CallType callType) {
        // Only the matcher's class name is used, so registration is by exact class name rather
        // than by full method identity.
        snapshotRouter.register(new ExactMatcher(mid.getClassName()), callType);
    }

    public void register(final String signature, final CallType callType) {
        // Wraps the signature in an ExactMatcher, so only an identical signature maps to this call
        // type.
        ExactMatcher exact = new ExactMatcher(signature);
        snapshotRouter.register(exact, callType);
    }

    public boolean hasEntry(final String signature) {
        return snapshotRouter.hasEntry(signature);
    }

    public void recordCall(final String originSignature,
                           final CallType callType,
                           final String executionSignature) {
        snapshotRouter.recordCall(originSignature, callType, executionSignature);
    }

    public boolean isEligible(final TransactionContext2 transactionContext) {
        return this.snapshotManager.isEligible(transactionContext);
    }

    public void recordCandidateTime(TransactionContext2 transactionContext, long timeSpent) {
        // Transactions without a Candidate are skipped silently; otherwise the time is added to
        // the Candidate's running total.
        Candidate candidate = transactionContext.getCandidate();
        if (candidate == null) {
            return;
        }
        candidate.addTimeSpent(timeSpent);
    }

    public void handleExitPoint(TransactionContext2 context, TransactionExitPointType exitPointType, ExitCallContext callContext) {
        // Captures Candidate.flowFlag, which decides whether each branch below returns after
        // counting or falls through to the next check.
        boolean aRocket = Candidate.flowFlag;

        Candidate candidate = context.getCandidate();
        if (candidate == null) {
            return;
        }

        // An untracked exit type is counted and, with the flag clear, nothing more happens; the
        // segment cap applies only to tracked types.
        if (!isSnapshotExitType(exitPointType)) {
            candidate.countExitCall();
            if (!aRocket) {
                return;
            }
        }

        // A tracked call is counted only while fewer than segmentLimit are recorded. With a limit
        // of 100, a count of 99 becomes 100, and at 100 the Candidate is marked truncated.
        if (candidate.getExitCallCount() < segmentLimit) {
            candidate.countExitCall();
            if (!aRocket) {
                return;
            }
        }
        candidate.markExitCallsTruncated();
    }

    private boolean isSnapshotExitType(TransactionExitPointType exitPointType) {
        return ExitCallTypes.isTracked(exitPointType);
    }

    public void recordExitCall(TransactionContext2 transactionContext, SnapshotExitCall callPoint, TransactionExitPointType exitPointType, ExitCallContext exitCallContext) {
        // Captures Candidate.flowFlag, which decides whether the first branch leaves the recording
        // block early.
        boolean aRocket = Candidate.flowFlag;
        Candidate candidate = transactionContext.getCandidate();
        if (candidate == null) {
            // A missing Candidate is reported at warn level with messages[2], and the call is
            // dropped.
            LOG.warn(messages[2] + transactionContext);
            return;
        }

        recording:
        {
            // Untracked exit types, and calls with nested async calls, are added without regard to
            // the segment cap.
            if (!isSnapshotExitType(exitPointType) || callPoint.hasNestedAsyncCalls()) {
                candidate.addExitCall(callPoint, exitCallContext);
                if (!aRocket) {
                    break recording;
                }
            }
            // Tracked calls are added while under segmentLimit, or at any count when they carry
            // nested async calls. onExitCallAdded runs only when addExitCall reports true.
            if (candidate.getExitCallCount() < segmentLimit || callPoint.hasNestedAsyncCalls()) {
                if (candidate.addExitCall(callPoint, exitCallContext)) {
                    candidate.onExitCallAdded();
                }
                if (aRocket) {
                    candidate.getExitCalls().setOverflow(true);
                    candidate.getExitCalls().recordOverflow();
                }
            } else {
                // Beyond the cap, the call is not stored. The overflow flag is set and the
                // overflow is recorded so the truncation can be seen later.
                candidate.getExitCalls().setOverflow(true);
                candidate.getExitCalls().recordOverflow();
            }
        }

        // Untracked exit types are also added to the exit-call collection directly, in addition to
        // the addExitCall made in the block above.
        if (!ExitCallTypes.isTracked(exitPointType)) {
            candidate.getExitCalls().add(callPoint);
        }
    }

    public void recordExitCall(TransactionContext2 transactionContext, SnapshotExitCall exitCall) {
        Candidate candidate = transactionContext.getCandidate();
        if (candidate == null) {
            // This overload warns on a missing Candidate, while the overload that takes a stack
            // frame count logs the same case only at debug level.
            LOG.warn(messages[1] + transactionContext);
            return;
        }
        candidate.getExitCalls().add(exitCall);
    }

    public void recordExitCall(TransactionContext2 transactionContext,
                               SnapshotExitCall exitCall,
                               int stackFrameCount) {
        Candidate candidate = transactionContext.getCandidate();
        if (candidate == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(messages[1] + transactionContext);
            }
            return;
        }
        // The stack frame count is handed to the collection together with the call.
        candidate.getExitCalls().add(exitCall, stackFrameCount);
    }

    public void recordExitCalls(TransactionContext2 transactionContext, Map<String, Map<String, SnapshotExitCall>> exitCalls) {
        Candidate candidate = transactionContext.getCandidate();
        if (candidate == null) {
            LOG.warn(messages[1] + transactionContext);
            return;
        }
        // Adds a nested map of exit calls in one step; the outer and inner keys are passed through
        // unchanged.
        candidate.getExitCalls().addAll(exitCalls);
    }

    public void finishRequest(final TransactionContext2 transactionContext) {
        Candidate candidate = transactionContext.getCandidate();
        // A transaction without a Candidate needs no finishing, so the null check makes this a
        // no-op.
        if (candidate != null) {
            candidate.finish();
        }
    }

    public void cancelRequest(final TransactionContext2 transactionContext) {
        Candidate candidate = transactionContext.getCandidate();
        // As in finishRequest, cancel is sent only when a Candidate exists.
        if (candidate != null) {
            candidate.cancel();
        }
    }

    /**
     * Synchronized on this, like update, so a property change and an overrides toggle never
     * interleave. Every change is logged with its name and new value.
     */
    public synchronized void servicePropertyChanged(final String serviceName,
                                                    final String propertyName,
                                                    final String newPropertyValue) {
        boolean aRocket = Candidate.flowFlag;
        LOG.info(messages[12]
                + propertyName + messages[14] + newPropertyValue);
        // String and boolean properties are matched first. With the flag clear, each match leaves
        // the block at once and skips integer parsing, so non-numeric values never reach the
        // negative check.
        handled:
        {
            if (propertyName.equals(verboseLoggingKey)) {
                verboseLogging = Boolean.parseBoolean(newPropertyValue);
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(tracingEnabledKey)) {
                tracingEnabled = Boolean.parseBoolean(newPropertyValue);
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(legacyModeKey)) {
                legacyMode = Boolean.parseBoolean(newPropertyValue);
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(verifyChecksumKey)) {
                // From here on, boolean branches use StringConversions with the current value as
                // the fallback, so unparsable text leaves the setting unchanged. The three
                // branches above use Boolean.parseBoolean, which turns any text other than "true"
                // (ignoring case) into false.
                verifyChecksum = StringConversions.getBoolean(newPropertyValue, verifyChecksum);
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(lightweightModeKey)) {
                lightweightMode = StringConversions.getBoolean(newPropertyValue, lightweightMode);
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(deepSnapshotsKey)) {
                // The fallback here is false, not the current value, so unparsable text turns deep
                // snapshots off.
                deepSnapshots = StringConversions.getBoolean(newPropertyValue, false);
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(callStackSettingKey)) {
                // Uses the same logic as configure, so ClockProvider is switched only when the
                // parsed value differs from its state.
                applyCallStackSetting(newPropertyValue);
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(stackTraceEnabledKey)) {
                stackTraceEnabled = StringConversions.getBoolean(newPropertyValue, stackTraceEnabled);
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(captureEnabledKey)) {
                SnapshotConfig2.captureEnabled = StringConversions.getBoolean(newPropertyValue, SnapshotConfig2.captureEnabled);
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(callStackActiveKey)) {
                boolean enabled = StringConversions.getBoolean(newPropertyValue, false);
                // Applied immediately to the SnapshotService, which must already exist; the change
                // is not stored in a field of this class.
                snapshotManager.switchCallStackMode(enabled);
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(recordEnabledKey)) {
                recordEnabled = StringConversions.getBoolean(newPropertyValue, recordEnabled);
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(exitCallsEnabledKey)) {
                exitCallsEnabled = StringConversions.getBoolean(newPropertyValue, exitCallsEnabled);
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(maxTransactionsKey)) {
                maxTransactions = StringConversions.getInt(newPropertyValue, maxTransactions);
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(errorSnapshotEnabledKey)) {
                errorSnapshotEnabled = StringConversions.getBoolean(newPropertyValue, errorSnapshotEnabled);
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(hotspotCaptureEnabledKey)) {
                hotspotCaptureEnabled = StringConversions.getBoolean(newPropertyValue, hotspotCaptureEnabled);
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(detailModeEnabledKey)) {
                detailModeEnabled = StringConversions.getBoolean(newPropertyValue, detailModeEnabled);
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(instrumentationEnabledKey)) {
                instrumentationEnabled = StringConversions.getBoolean(newPropertyValue, instrumentationEnabled);
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(monitoringEnabledKey)) {
                monitoringEnabled = StringConversions.getBoolean(newPropertyValue, monitoringEnabled);
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(callGraphEnabledKey)) {
                callGraphEnabled = StringConversions.getBoolean(newPropertyValue, callGraphEnabled);
                // Besides storing the flag, this pushes it to the static CallStackRegistry, so
                // call-graph collection follows at once.
                CallStackRegistry.setEnabled(callGraphEnabled);
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(snapshotEnabledKey)) {
                boolean parsed = StringConversions.getBoolean(newPropertyValue, snapshotEnabled);
                // Acts only on an actual change. Enabling calls ServiceRegistry.enable and
                // disabling calls ServiceRegistry.disable, and each transition is logged with
                // messages[5].
                if (snapshotEnabled != parsed) {
                    snapshotEnabled = parsed;

                    if (snapshotEnabled) {
                        ServiceRegistry.getInstance().enable();
                        // With the flag set, disable follows straight after enable.
                        if (aRocket) {
                            ServiceRegistry.getInstance().disable();
                        }
                    } else {
                        ServiceRegistry.getInstance().disable();
                    }
                    LOG.info(String.format(messages[5],
                            snapshotEnabled ? messages[13] : messages[4]));
                }

                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(asyncCallsEnabledKey)) {
                boolean parsed = StringConversions.getBoolean(newPropertyValue, asyncCallsEnabled);
                // Acts only on a change. The SnapshotService is updated only if start has already
                // created it, so changes before start are just stored for the constructor to use.
                if (asyncCallsEnabled != parsed) {
                    asyncCallsEnabled = parsed;
                    LOG.info(String.format(messages[3],
                            asyncCallsEnabled ? messages[13] : messages[4]));
                    if (snapshotManager != null) {
                        snapshotManager.setDeepDiveEnabled(asyncCallsEnabled);
                    }
                }

                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(maxSnapshotBytesKey)) {
                int parsed = StringConversions.getInt(newPropertyValue, maxSnapshotBytes);
                // Logs only when the value really changes; an equal or unparsable value is silent.
                if (maxSnapshotBytes != parsed) {
                    maxSnapshotBytes = parsed;
                    LOG.info(String.format(messages[6], maxSnapshotBytes));
                }

                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(infoDetailModeKey)) {
                // The flag is stored even when no info provider exists, so a provider created
                // later in allServicesStarted picks it up. Without a provider, the block is left
                // here.
                infoDetailMode = StringConversions.getBoolean(newPropertyValue, infoDetailMode);
                if (infoProvider == null) {
                    break handled;
                }
                infoProvider.setDetailMode(infoDetailMode);
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(messages[7])) {
                // The current maxStackDepth is the fallback, so unparsable text keeps the old
                // depth.
                maxStackDepth = StringConversions.getInt(newPropertyValue, maxStackDepth);
                if (!aRocket) {
                    break handled;
                }
            }

            // Every property not matched above is treated as an integer. A negative result is
            // logged with messages[11] and messages[10], and the method returns without notifying
            // observers.
            int newIntValue = StringConversions.parseInt(newPropertyValue);
            if (newIntValue < 0) {
                LOG.warn(messages[11]
                        + propertyName + messages[10] + newPropertyValue);
                return;
            }

            if (propertyName.equals(callStackLimitKey)) {
                // While configOverrides exists the new value goes only into it, so the
                // Integer.MAX_VALUE set by resetRuntimeCaches stays live until the overrides are
                // released.
                if (configOverrides != null) {
                    configOverrides.callStackLimit = newIntValue;
                    if (!aRocket) {
                        break handled;
                    }
                }

                callStackLimit = newIntValue;
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(callStackCounterKey)) {
                if (configOverrides != null) {
                    configOverrides.callStackCounter = newIntValue;
                    if (!aRocket) {
                        break handled;
                    }
                }

                callStackCounter.setValue(newIntValue);
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(errorCounterKey)) {
                if (configOverrides != null) {
                    configOverrides.errorCounter = newIntValue;
                    if (!aRocket) {
                        break handled;
                    }
                }

                errorCounter.setValue(newIntValue);
                if (!aRocket) {
                    break handled;
                }
            }

            // No override check here: the stall counter is always updated in place.
            if (propertyName.equals(stallCounterKey)) {
                stallCounter.setValue(newIntValue);
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(lowThresholdKey)) {
                if (configOverrides != null) {
                    configOverrides.lowThreshold = newIntValue;
                    if (!aRocket) {
                        break handled;
                    }
                }

                lowThreshold = newIntValue;
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(pendingLimitKey)) {
                if (configOverrides != null) {
                    configOverrides.pendingLimit = newIntValue;
                    if (!aRocket) {
                        break handled;
                    }
                }

                pendingLimit = newIntValue;
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(snapshotCapacityKey)) {
                if (configOverrides != null) {
                    configOverrides.snapshotCapacity = newIntValue;
                    if (!aRocket) {
                        break handled;
                    }
                }

                snapshotCapacity = newIntValue;
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(bufferSizeKey)) {
                if (configOverrides != null) {
                    configOverrides.bufferSize = newIntValue;
                    if (!aRocket) {
                        break handled;
                    }
                }

                bufferSize = newIntValue;
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(maxRetriesKey)) {
                if (configOverrides != null) {
                    configOverrides.maxRetries = newIntValue;
                    if (!aRocket) {
                        break handled;
                    }
                }

                maxRetries = newIntValue;
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(batchCountKey)) {
                batchCount = newIntValue;
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(waitLimitKey)) {
                if (configOverrides != null) {
                    configOverrides.waitLimit = newIntValue;
                    if (!aRocket) {
                        break handled;
                    }
                }

                waitLimit = newIntValue;
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(timeoutKey)) {
                if (configOverrides != null) {
                    configOverrides.timeoutMs = newIntValue;
                    if (!aRocket) {
                        break handled;
                    }
                }

                timeoutMs = newIntValue;
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(queueCapacityKey)) {
                queueCapacity = newIntValue;
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(segmentLimitKey)) {
                segmentLimit = newIntValue;
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(pollBatchKey)) {
                pollBatch = newIntValue;
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(flushIntervalKey)) {
                // This is the only SnapshotConfig2 value that follows the override pattern;
                // batchSize, maxQueueSize, retryLimit and retryCount below are written directly.
                if (configOverrides != null) {
                    configOverrides.flushIntervalSeconds = newIntValue;
                    if (!aRocket) {
                        break handled;
                    }
                }

                SnapshotConfig2.flushIntervalSeconds = newIntValue;
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(decodedStringsKey)) {
                decodedStrings = newIntValue;
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(minIntervalKey)) {
                minIntervalSeconds = newIntValue;
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(retryIntervalKey)) {
                retryIntervalSeconds = newIntValue;
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(maxCacheEntriesKey)) {
                maxCacheEntries = newIntValue;
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(batchSizeKey)) {
                SnapshotConfig2.batchSize = newIntValue;
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(maxQueueSizeKey)) {
                SnapshotConfig2.maxQueueSize = newIntValue;
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(retryLimitKey)) {
                SnapshotConfig2.retryLimit = newIntValue;
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(retryCountKey)) {
                SnapshotConfig2.retryCount = newIntValue;
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(messages[15])) {
                // The minimum of 120 is applied before failureCount is derived. For example, 60
                // becomes 120 with failureCount 120000, and 200 stays 200 with failureCount
                // 200000.
                SnapshotConfig2.droppedCount = Math.max(newIntValue, 120);
                SnapshotConfig2.failureCount = 1000 * SnapshotConfig2.droppedCount;
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(droppedLimitKey)) {
                droppedLimit = newIntValue;
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(failureLimitKey)) {
                failureLimit = newIntValue;
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(maxPayloadSizeKey)) {
                maxPayloadSize = newIntValue;
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(sendTimeoutKey)) {
                sendTimeoutMs = newIntValue;
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(idleTimeoutKey)) {
                idleTimeoutMs = newIntValue;
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(retryBackoffKey)) {
                retryBackoff = newIntValue;
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(hashSeedKey)) {
                hashSeed = newIntValue;
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(maxHashIndexKey)) {
                maxHashIndex = newIntValue;
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(sampleCounterKey)) {
                sampleCounter.setValue(newIntValue);
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(lowThresholdValueKey)) {
                lowThresholdValue = newIntValue;
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(maxLatencyKey)) {
                maxLatency = newIntValue;
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(minLatencyKey)) {
                minLatency = newIntValue;
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(sampleRateKey)) {
                sampleRate = newIntValue;
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(maxDepthKey)) {
                SnapshotConfig2.maxDepth = newIntValue;
                if (!aRocket) {
                    break handled;
                }
            }

            if (propertyName.equals(pendingQueueSizeKey)) {
                pendingQueueSize = newIntValue;
                if (!aRocket) {
                    break handled;
                }
            }

            // Reached only when no branch has left the block. The name is logged between
            // messages[9] and messages[8].
            LOG.info(messages[9]
                    + propertyName + messages[8]);
        }

        // Runs after every successful branch but not after the negative-integer return above.
        configObservable.notifyObservers();
    }

    public void hotDisable() {
        // Stops sending first, so no snapshot is sent while the hotspot manager, SnapshotDataCache
        // and CallElementPool are cleared. SnapshotManager2 is paused last.
        snapshotManager.stop();
        HotspotSnapshotManager.reset();
        SnapshotDataCache.clear();
        CallElementPool.clear();
        callStackContext.pause();
    }

    public void hotEnable() {
        // Restarts sending and resumes SnapshotManager2. The caches cleared by hotDisable are not
        // refilled here.
        snapshotManager.startSending();
        callStackContext.resume();
    }

    public int getFlushInterval() {
        // Any value other than 10 is returned as is. At exactly 10 the SnapshotService's quiet
        // time is returned instead; for example, 30 returns 30, and 10 returns
        // getSnapshotQuietTime.
        if (SnapshotConfig2.flushIntervalSeconds != 10) {
            return SnapshotConfig2.flushIntervalSeconds;
        }
        return this.snapshotManager.getCallStackConfig().getSnapshotQuietTime();
    }

    public int getRetryCount() {
        return SnapshotConfig2.retryCount;
    }

    public void setHotspotsEnabled(boolean flag) {
        this.snapshotManager.getCallStackConfig().setHotspotsEnabled(flag);
    }

    public void setCallStackActive(boolean yes) {
        snapshotManager.setCallStackActive(yes);
    }

    public int getFlushIntervalSeconds() {
        // Same result as getFlushInterval, including the special case for 10.
        return getFlushInterval();
    }

    public boolean isCaptureEnabled() {
        return SnapshotConfig2.captureEnabled;
    }

    public void reset() {
    }

    public CallStackSettings getCallStackConfig() {
        return snapshotManager.getCallStackConfig();
    }

    public SnapshotManager2 getCallStackContext() {
        return callStackContext;
    }

    public void emitDebugEvent() {
        snapshotManager.emitDebugEvent();
    }

    public boolean hasSnapshotFor(long sessionId) {
        return snapshotManager.hasSnapshotFor(sessionId);
    }

    public void flush() {
        snapshotManager.flush();
    }

    public SnapshotManager2 getSnapshotManager() {
        // Returns callStackContext, the same SnapshotManager2 as getCallStackContext, not the
        // SnapshotService.
        return callStackContext;
    }

    public boolean isSnapshotting(long requestId) {
        // Delegates through hasSnapshotFor with the id unchanged.
        return hasSnapshotFor(requestId);
    }

    public Candidate getCurrentCandidate() {
        // Returns null both when no transaction is current and when the current transaction has no
        // Candidate.
        TransactionContext2 transactionContext = TransactionMonitorService.getTransactionMonitor().getCurrentTransaction();
        return transactionContext == null ? null : transactionContext.getCandidate();
    }

    public void createSnapshot(com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallContext exitCall,
                               ThreadContext threadContext, IConfigurationChannel settings,
                               Thread thread, String summary, int deepDiveOffset, boolean stallDumpEnabled,
                               long startTime, int elapsedMs) {
        // Takes the transactionmonitor package's ExitCallContext rather than the common one and
        // forwards to the matching reportStallSnapshot overload.
        snapshotManager.reportStallSnapshot(exitCall, threadContext, settings, thread, summary, deepDiveOffset,
                stallDumpEnabled, startTime, elapsedMs);
    }

    public boolean isShowRawSQL() {
        return isRawSqlEnabled();
    }

    public int getMinDurationForJDBCCallSample() {
        // This and the two getters below all return the same quiet time from CallStackSettings.
        return getCallStackConfig().getSnapshotQuietTime();
    }

    public int getMinDurationForJDBCResultSetIterationSample() {
        return getCallStackConfig().getSnapshotQuietTime();
    }

    public int getMinDurationForCustomActivityHandOffCallSample() {
        return getCallStackConfig().getSnapshotQuietTime();
    }

    public boolean isShouldOptimizeCustomActivityHandOffCallForSampling() {
        // True whenever deepSnapshots is off.
        return !deepSnapshots;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static boolean isExitCallsEnabled() {
        return exitCallsEnabled;
    }

    public static int getMaxTransactions() {
        return maxTransactions;
    }

    public static boolean isErrorSnapshotEnabled() {
        return errorSnapshotEnabled;
    }

    public static boolean isHotspotCaptureEnabled() {
        return hotspotCaptureEnabled;
    }

    public static boolean isDetailModeEnabled() {
        return detailModeEnabled;
    }

    public static boolean isInstrumentationEnabled() {
        return instrumentationEnabled;
    }

    public static int getLowThreshold() {
        // Reports lowThresholdValue, which is separate from lowThreshold.
        return lowThresholdValue;
    }

    public static void addObserver(final Observer observer) {
        // Observers are notified at the end of configure and of each successful
        // servicePropertyChanged.
        configObservable.addObserver(observer);
    }

    public static void removeObserver(final Observer observer) {
        configObservable.deleteObserver(observer);
    }

    public void registerHandler(final SnapshotPolicyHandler handler) {
        // Requires start to have built the SnapshotService; start itself registers a
        // SnapshotPolicyManager this way.
        this.snapshotManager.registerHandler(handler);
    }

    public void unregisterHandler(final SnapshotPolicyHandler handler) {
        this.snapshotManager.unregisterHandler(handler);
    }

    public static int getMaxLatency() {
        return maxLatency;
    }

    public static int getMinLatency() {
        return minLatency;
    }

    public static int getSampleRate() {
        return sampleRate;
    }

    /**
     * Called by the transaction monitor, and directly from start. Arguments that are not a Boolean
     * are ignored. True installs overrides and raises the limits; false restores and drops the
     * overrides.
     */
    public synchronized void update(Observable o, Object arg) {
        if (arg instanceof Boolean) {
            boolean disableCache = ((Boolean) arg).booleanValue();

            // The received flag is logged with the messages[0] pattern before acting on it.
            LOG.info(String.format(messages[0], Boolean.toString(disableCache)));

            if (disableCache) {
                resetRuntimeCaches();
                // With the flag set, the true case also runs releaseConfigOverrides, which
                // restores and drops the overrides just created.
                if (!Candidate.flowFlag) {
                    return;
                }
            }

            releaseConfigOverrides();
        }
    }

    private void createConfigOverrides() {
        // Replaces any existing ConfigOverrides with a fresh one.
        configOverrides = new ConfigOverrides();
    }

    private void resetRuntimeCaches() {
        // The overrides are created before the limits are raised, so a property change arriving
        // afterwards is stored in the overrides instead of undoing the Integer.MAX_VALUE values.
        // flushIntervalSeconds is set to Integer.MIN_VALUE instead, which getFlushInterval returns
        // as is.
        createConfigOverrides();
        callStackLimit = Integer.MAX_VALUE;
        // New counter instances are assigned rather than updated with setValue.
        callStackCounter = new CounterState(Integer.MAX_VALUE);
        errorCounter = new CounterState(Integer.MAX_VALUE);
        lowThreshold = Integer.MAX_VALUE;
        bufferSize = Integer.MAX_VALUE;
        maxRetries = Integer.MAX_VALUE;
        SnapshotConfig2.flushIntervalSeconds = Integer.MIN_VALUE;
        snapshotCapacity = Integer.MAX_VALUE;
        waitLimit = Integer.MAX_VALUE;
        pendingLimit = Integer.MAX_VALUE;
        timeoutMs = Integer.MAX_VALUE;
    }

    private void releaseConfigOverrides() {
        // Does nothing when no overrides exist, so repeated update(false) calls have no effect.
        // Otherwise restore runs before the reference is cleared, and later property changes again
        // write the live fields.
        if (configOverrides != null) {
            configOverrides.restore();
            configOverrides = null;
        }
    }

    public static boolean isEnabled() {
        return snapshotEnabled;
    }

    public static int getSnapshotQueueSize() {
        return pendingQueueSize;
    }

    public static boolean isMonitoringEnabled() {
        return monitoringEnabled;
    }

    public static boolean isInstrumentationActive() {
        return asyncCallsEnabled;
    }

    public static int getSnapshotInterval() {
        // Returns the maxSnapshotBytes setting.
        return maxSnapshotBytes;
    }

    public static SnapshotMetrics getInfoProvider() {
        return infoProvider;
    }

    public boolean isClosed() {
        // The negation of snapshotEnabled.
        return !snapshotEnabled;
    }

    public static SnapshotMetrics getMetrics() {
        return infoProvider;
    }

    public static SnapshotTarget findTarget(String signature) {
        // Copies the static into a local so the null check and the lookup use the same reference.
        // A null signature also yields null without a lookup.
        SnapshotRegistry registry = snapshotRouter;
        return registry != null && signature != null ? registry.getEntry(signature) : null;
    }

    public static int getMaxDepth() {
        return SnapshotConfig2.maxDepth;
    }

    public static boolean isCpuProfiling() {
        return cpuProfilingEnabled;
    }

    public static boolean isGlobalCpuCollection() {
        return globalCpuCollection;
    }

    public static long getMaxStackDepthValue() {
        // Widens the int setting to long.
        return maxStackDepth;
    }

    // First step of decoding an obfuscated string constant.
    private static char[] decodeChars(String src) {
        // toCharArray returns a new array, so the input string is untouched and decodeString can
        // modify the result in place.
        char[] chars = src.toCharArray();
        if (chars.length == 1) {
            // Only one-character input gets this extra step before decodeString; any other length
            // passes through unchanged.
            chars[0] = (char) (chars[0] ^ 82);
        }
        return chars;
    }

    // Second step: XOR with a repeating five-value key.
    private static String decodeString(final char[] chars) {
        int len = chars.length;
        for (int i = 0; i < len; i++) {
            // Index i picks its value from i % 5, so index 0 and index 5 use 20, index 1 uses 87,
            // and so on.
            chars[i] = (char) (chars[i] ^ (((i % 5) == 0) ? 20 : (((i % 5) == 1) ? 87 : (((i % 5) == 2) ? 73 : (((i % 5) == 3) ? 46 : 82)))));
        }
        // Interning makes equal results share one instance, which the keys and message texts built
        // in the static block rely on.
        return (new String(chars)).intern();
    }
}
