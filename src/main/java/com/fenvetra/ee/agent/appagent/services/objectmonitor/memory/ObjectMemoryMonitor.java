/*
 * Runs memory monitoring of collected object samples, from startup through teardown. start logs
 * and posts the requested limits, clamps the capacity, then builds a sample cache, a snapshot
 * writer, a reporter and an event buffer in a fixed order. The writer and reporter share the
 * cache, and the writer, reporter and buffer each get a reference back to this monitor. Sample
 * batches are queued by enqueue and handed over by drainPending under the same lock. shutdown,
 * flush and stopAndNotify finish the components in different combinations, and isIdle asks each
 * component whether it is busy.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorHost;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorServices;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.BoundedCache;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CacheLimits;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionMonitor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.EventBuffer;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.ObjectSample;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.SnapshotReporter;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.BoundedList;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Object memory/field monitor implementation.
 */
public class ObjectMemoryMonitor {


    private static final Logger logger;


    /**
     * These component fields stay null until start runs, and the readiness helpers below treat a
     * null component as idle.
     */
    private SnapshotWriter snapshotWriter;
    private BoundedCache sampleCache;
    private SnapshotReporter reporter;
    private EventBuffer eventSink;


    /**
     * The host is told when stopAndNotify has finished its teardown.
     */
    private final ObjectMonitorHost owner;

    /**
     * After applyLimits this holds the applied capacity, which can be lower than what start was
     * given.
     */
    private int capacity;
    private int flushInterval;

    /**
     * Volatile so that isRunning and isIdle see writes made by setRunning, start or shutdown on
     * other threads.
     */
    private volatile boolean running = false;

    /**
     * Queued sample batches, guarded by this object's lock through enqueue and drainPending; it is
     * built with 500 and two labels from STRINGS, which is already filled because this is an
     * instance field.
     */
    private final ArrayList<ArrayList<ObjectSample>>
            pending = new BoundedList<ArrayList<ObjectSample>>(500,
            ObjectMemoryMonitor.STRINGS[17],
            ObjectMemoryMonitor.STRINGS[18]);

    /**
     * Messages, logger names and labels used throughout the class, looked up by index; static
     * initializers run in order, so this is filled before the static block below.
     */
    private static final String[] STRINGS = {decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))};

    static {
        logger = Logger.getLogger(decode(toChars("")));
    }

    public ObjectMemoryMonitor(ObjectMonitorHost owner) {
        this.owner = owner;
    }

    /**
     * Synchronized together with drainPending so that no batch can be added between that method's
     * copy and its clear.
     */
    public synchronized void enqueue(ArrayList<ObjectSample> samples) {
        pending.add(samples);
    }

    /**
     * Moves every queued batch into dst in queue order and then empties the queue, so each batch
     * is handed over once.
     */
    public synchronized void drainPending(ArrayList<ArrayList<ObjectSample>> dst) {
        dst.addAll(pending);
        pending.clear();
    }

    public SnapshotWriter getSnapshotWriter() {
        return snapshotWriter;
    }

    /**
     * A reporter that has not been created yet counts as ready, so this returns true before start.
     */
    public boolean isReporterReady() {
        return reporter == null || reporter.isIdle();
    }

    public int getCapacity() {
        return capacity;
    }

    public int getFlushInterval() {
        return flushInterval;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean v) {
        running = v;
    }

    /**
     * Apply the configured limits, clamped to safe global bounds.
     */
    private void applyLimits(int requestedCap, int requestedFlush) {
        // Example: a request of 5000 against a maximum of 2000 sets capacity to 2000 and logs a
        // warning naming both numbers.
        if (requestedCap > CacheLimits.maxCapacity) {


            capacity = CacheLimits.maxCapacity;
            logger.warn(STRINGS[9] + requestedCap
                    + STRINGS[8] + CacheLimits.maxCapacity
                    + STRINGS[7] + STRINGS[10]
                    + CacheLimits.maxCapacity + STRINGS[11]);
            this.flushInterval = requestedFlush;
            if (MemoryObjectMonitor.debugFlag == 0) return;
        }
        // A request within the maximum is applied as given.
        capacity = requestedCap;


        this.flushInterval = requestedFlush;
    }

    public void start(int requestedCap, int requestedFlush, boolean reallocEnabled) {
        this.running = true;
        // The message is built from the requested values before clamping, so it can show a
        // capacity higher than the one applied.
        String line = STRINGS[4] + requestedCap +
                STRINGS[2] + requestedFlush +
                STRINGS[3] +
                CollectionMonitor.maxCollectionSize +
                STRINGS[5] +
                CollectionMonitor.maxSizeBytes + "";
        logger.info(line);
        postEvent(line);

        // Limits come first because the cache reads capacity and flushInterval, and the cache must
        // exist before the writer and the reporter, which both take it.
        applyLimits(requestedCap, requestedFlush);
        createCache();
        initSnapshotWriter(reallocEnabled);
        initReporter();
        initEventSink();
    }

    public void shutdown() {
        // Any Throwable is swallowed, so a failure in one step skips the steps after it without
        // telling the caller.
        try {

            // Clearing running first makes isIdle report true while the components are still being
            // finished.
            setRunning(false);
            closeSnapshotWriter();
            clearCache();
            closeReporter();
            closeEventSink();
        } catch (Throwable ignored) {
        }
    }

    public boolean isIdle() {
        // When not running, the monitor counts as idle whatever its components are doing;
        // otherwise all three must be null or idle.
        return !running
                || (isSnapshotWriterReady()
                && isReporterIdle()
                && isEventSinkReady());
    }

    /**
     * The fields are used without null checks, so this needs start to have run; each component is
     * finished with a message, whereas the close helpers pass null.
     */
    public void flush() {
        String line = STRINGS[13]
                + MemoryObjectMonitor.defaultMaxObjects
                + STRINGS[12];
        snapshotWriter.finish(line);
        reporter.finish(line);
        sampleCache.clear();
        eventSink.finish(line);
    }

    private boolean isSnapshotWriterReady() {
        return snapshotWriter == null || snapshotWriter.isIdle();
    }

    private boolean isReporterIdle() {
        return reporter == null || reporter.isIdle();
    }

    private boolean isEventSinkReady() {
        return eventSink == null || eventSink.isIdle();
    }

    private void clearCache() {
        if (sampleCache != null) {
            sampleCache.clear();
        }
    }

    private void closeSnapshotWriter() {
        if (snapshotWriter != null) {
            snapshotWriter.finish(null);
        }
    }

    private void closeReporter() {
        if (reporter != null) {
            reporter.finish(null);
        }
    }

    private void closeEventSink() {
        if (eventSink != null) {
            eventSink.finish(null);
        }
    }

    private void createCache() {
        // Built from capacity and flushInterval, so it must follow applyLimits.
        sampleCache = new BoundedCache(
                30,
                60,
                capacity,
                flushInterval,
                AgentConfiguration.getScheduler(),
                Logger.getLogger(STRINGS[16]));

        logger.info(STRINGS[15]);
    }

    private void initSnapshotWriter(boolean reallocEnabled) {
        snapshotWriter = new SnapshotWriter(
                Logger.getLogger(ObjectMemoryMonitor.STRINGS[0]),
                this,
                sampleCache
        );
        // The reallocEnabled flag given to start reaches only the snapshot writer.
        snapshotWriter.start(reallocEnabled);
    }

    private void initReporter() {
        reporter = new SnapshotReporter(
                sampleCache,
                Logger.getLogger(STRINGS[14]),
                this
        );
        reporter.start();
    }

    private void initEventSink() {
        eventSink = new EventBuffer(
                Logger.getLogger(STRINGS[6]),
                this
        );
        eventSink.start(flushInterval);
    }

    /**
     * Only a busy writer or reporter is finished here and the event buffer is left running; the
     * cache is cleared and the host is notified last.
     */
    public void stopAndNotify() {
        if (!isSnapshotWriterReady()) {
            closeSnapshotWriter();
        }
        if (!isReporterIdle()) {
            closeReporter();
        }
        clearCache();
        owner.onMemoryMonitorStopped();
    }


    public void postEvent(String message) {
        // Creates an INFO memory event stamped with the current time, carrying no properties and
        // the given message.
        AgentEventData eventData = new AgentEventData(
                System.currentTimeMillis(),
                NotificationSeverity.INFO,
                EventType.MEMORY,
                Collections.emptyMap(),
                message
        );
        eventData.setSubType(STRINGS[1]);
        ObjectMonitorServices
                .getEventService().addEvent(eventData);
    }

    /**
     * Before decode runs, a one-character input gets an extra XOR with 0x2c.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x2c;
        }
        return chars;
    }

    // Decodes an obfuscated string literal with a repeating five-value XOR key.
    private static String decode(char[] chars) {
        // decode chooses the key from the index modulo 5; for example, index 7 gives 7 % 5 = 2 and
        // key 40. The array is changed in place, and the result is interned.
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 48;
                    break;
                case 1:
                    key = 111;
                    break;
                case 2:
                    key = 40;
                    break;
                case 3:
                    key = 30;
                    break;
                default:
                    key = 44;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
