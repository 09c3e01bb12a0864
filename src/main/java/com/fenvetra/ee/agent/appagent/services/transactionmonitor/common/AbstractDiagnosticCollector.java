/*
 * Collects diagnostic entries keyed by resolved endpoints, caps how many distinct keys it tracks,
 * and runs two repeating background tasks. The constructor schedules an ExitCallFlushTask and a
 * CounterFlushTask through the agent configuration. Both tasks are given this collector, and they
 * reach its private state through the static package-level accessors. lookupValue returns a cached
 * value for an endpoint key. While under the threshold, it registers the endpoint in keyCache and
 * returns null. Once keyCache plus valueCache reach the threshold, thresholdReached latches true
 * until reset or setThreshold clears it. pause and unpause only toggle the suspended flag, which
 * other code reads through isSuspended.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractDiagnosticCollector
{
    /**
     * Cleared by reset and handed out through getDataSource.
     */
    private ErrorReportClient dataSource;

    private AgentServices services;
    private AgentLogger loggingService;
    private Logger logger;

    /**
     * The same mutable list instance is returned by getDiagnosticData, so every caller that fills
     * or drains it works on shared state.
     */
    private List<ApplicationDiagnosticData> diagnosticData = new ArrayList<ApplicationDiagnosticData>();

    /**
     * Resolved values by endpoint key; lookupValue casts each entry to Long, so storing any other
     * type would fail there with a ClassCastException.
     */
    private final CacheMap<String, Object> valueCache = new CacheMap<String, Object>();
    /**
     * Endpoints registered for collection but not yet resolved; its entry count plus valueCache's
     * is what gets compared against threshold.
     */
    private final CacheMap<String, ResolvedEndpoint> keyCache = new CacheMap<String, ResolvedEndpoint>();
    /**
     * Exposed only through getPendingKeys; reset leaves it as it is.
     */
    private Set<ResolvedEndpoint> pendingKeys = new HashSet<ResolvedEndpoint>();

    private volatile int counter = 0;
    /**
     * Volatile so a new value from setThreshold is seen by lookupValue on other threads without
     * locking.
     */
    private volatile int threshold;

    /**
     * One-way latch: set by lookupValue, cleared only by reset or setThreshold.
     */
    private volatile boolean thresholdReached = false;
    private volatile boolean suspended = false;

    private ScheduledTask pollTask;
    private ScheduledTask cleanupTask;

    private final Object lock = new Object();

    /**
     * Set once from the constructor and visible to subclasses; it is a separate value from
     * threshold.
     */
    protected int limit;

    private static final String[] decodedStrings = new String[] {
            unscramble("".toCharArray()),
            unscramble("".toCharArray()),
            unscramble("".toCharArray()),
            unscramble("".toCharArray()),
            unscramble("".toCharArray()),
    };


    /**
     * Both tasks are scheduled before the constructor returns, and all delays and periods are in
     * seconds; for example, pollingInitialDelay 60 and flushPeriod 60 give a first flush after 60
     * s, then one every 60 s.
     */
    protected AbstractDiagnosticCollector(Scheduler scheduler, ErrorReportClient subscriber, AgentServices services,
                                          AgentLogger loggingService, Logger logger, int threshold, int pollingInitialDelay,
                                          int flushPeriod, int cleanupInitialDelay, int cleanUpPeriod, int limit)
    {
        this.dataSource = subscriber;
        this.services = services;
        this.loggingService = loggingService;

        this.logger = logger;
        this.limit = limit;
        this.threshold = threshold;

        // The collector is passed as both constructor arguments of the task.
        ExitCallFlushTask task = new ExitCallFlushTask(this, this);
        pollTask = AgentConfiguration.getInstance().scheduleRepeating(
                task,
                pollingInitialDelay,
                flushPeriod, AgentTimeUnit.SECONDS);

        CounterFlushTask task2 = new CounterFlushTask(this, this);
        cleanupTask = AgentConfiguration.getInstance().scheduleRepeating(
                task2,
                cleanupInitialDelay,
                cleanUpPeriod, AgentTimeUnit.SECONDS);


        // The log line is built by concatenating two decodedStrings entries around the flush
        // period.
        loggingService.info(decodedStrings[4] + flushPeriod + decodedStrings[3]);
    }


    /**
     * A cache hit is returned even after the threshold has latched, so already-resolved endpoints
     * keep working; a null exitPoint would throw on getKey.
     */
    public Long lookupValue(ResolvedEndpoint exitPoint)
    {
        Long value = (Long) valueCache.get(exitPoint.getKey());
        if (value != null)
            return value;

        // Once latched, no new keys are registered and every cache miss returns null.
        if (thresholdReached)
        {
            if (loggingService.isDebugEnabled())
            {
                loggingService.debug(decodedStrings[1] + threshold + decodedStrings[0]);
            }
            return null;
        }

        // under threshold: register the key for collection
        if (keyCache.entryCount() + valueCache.entryCount() < threshold)
        {
            // putIfAbsent keeps the first endpoint registered for a key, so a repeated lookup does
            // not replace it. Example: with threshold 3 and counts 2+0, the key is added, giving
            // 3; the next miss sees 3<3 false and latches.
            keyCache.putIfAbsent(exitPoint.getKey(), exitPoint);
            // When TransactionMonitor.controlFlag is set, the call still registers the key but
            // then falls through and latches the threshold.
            if (!TransactionMonitor.controlFlag)
            {
                return null;
            }
        }

        // Reached when the combined count is at or above threshold, or through the controlFlag
        // path above.
        thresholdReached = true;
        if (loggingService.isDebugEnabled())
            loggingService.debug(decodedStrings[1] + threshold + decodedStrings[0]);
        return null;
    }


    /**
     * Reset the state of the collector.
     */
    public void reset()
    {
        // reset leaves the collector paused; callers must call resume or unpause to restart
        // collection.
        pause();

        dataSource.clear();

        valueCache.clear();
        keyCache.clear();

        // counter, pendingKeys and diagnosticData are not touched by reset.
        thresholdReached = false;

    }

    /**
     * Unpause the collector.
     */
    public void resume()
    {
        unpause();
    }

    public void pause()
    {
        suspended = true;
    }

    public void unpause()
    {
        suspended = false;
    }

    /**
     * Change the maximum number of diagnostic information to be collected.
     *
     * @param threshold the maximum number of entries to collect
     */
    public void setThreshold(int threshold)
    {
        // Clearing the latch even if the caches already exceed the new value means the next
        // uncached lookup re-latches it. Example: at 5 entries, setThreshold(3) clears the latch,
        // and the next miss sees 5<3 false and sets it again.
        this.threshold = threshold;
        thresholdReached = false;

        loggingService.info(decodedStrings[2] + threshold);
    }

    public boolean isLimitReached()
    {
        // Reports the thresholdReached latch, not the limit field.
        return thresholdReached;
    }

    protected abstract EventType getEventType();

    /**
     * Subclasses build the concrete DTO.
     */
    protected abstract ApplicationDiagnosticData createDiagnosticData(ErrorReportClient subscriber,
                                                                      String backendName, String metricPath,
                                                                      String correlationId, Map<String, String> data);

    // Package-level accessors for collaborating classes.

    static int getCounter(AbstractDiagnosticCollector collector)
    {
        return collector.counter;
    }

    /**
     * Returns the value it stored, so a caller can assign and use it in one expression.
     */
    static int setCounter(AbstractDiagnosticCollector collector, int counter)
    {
        collector.counter = counter;
        return counter;
    }

    static int getThreshold(AbstractDiagnosticCollector collector)
    {
        return collector.threshold;
    }

    static AgentServices getServices(AbstractDiagnosticCollector collector)
    {
        return collector.services;
    }

    static AgentLogger getLoggingService(AbstractDiagnosticCollector collector)
    {
        return collector.loggingService;
    }

    static boolean isSuspended(AbstractDiagnosticCollector collector)
    {
        return collector.suspended;
    }

    static boolean isThresholdReached(AbstractDiagnosticCollector collector)
    {
        return collector.thresholdReached;
    }

    /**
     * Returns the live cache as a raw type, so callers mutate the collector's own instance.
     */
    static CacheMap getKeyCache(AbstractDiagnosticCollector collector)
    {
        return collector.keyCache;
    }

    static Set getPendingKeys(AbstractDiagnosticCollector collector)
    {
        return collector.pendingKeys;
    }

    static ErrorReportClient getDataSource(AbstractDiagnosticCollector collector)
    {
        return collector.dataSource;
    }

    static List getDiagnosticData(AbstractDiagnosticCollector collector)
    {
        return collector.diagnosticData;
    }

    static Logger getLogger(AbstractDiagnosticCollector collector)
    {
        return collector.logger;
    }

    static CacheMap getValueCache(AbstractDiagnosticCollector collector)
    {
        return collector.valueCache;
    }

    // Decodes an obfuscated string constant.
    private static String unscramble(char[] chars)
    {
        // Each char is XORed in place with toggles, cycling every five positions, and the result
        // is interned.
        final int toggles[] = { 38, 70, 48, 41, 37 };

        for (int i = 0; i < chars.length; ++i)
            chars[i] ^= toggles[(i % 5)];

        return new String(chars).intern();
    }
}
