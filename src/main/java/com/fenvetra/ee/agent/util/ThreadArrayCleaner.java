package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Periodically clears, in the registered arrays, every entry whose index is not the id of a live thread.
 */
public class ThreadArrayCleaner implements JavaSpecificHook {

    private final Logger logger = Logger.getLogger(strings[2]);

    /** The singleton instance */
    private static volatile ThreadArrayCleaner instance;

    private static final long cleanIntervalSeconds = 60;

    private ScheduledTask scheduledTask;

    /**
     * WeakReferences to the registered arrays, which are indexed by thread id.
     */
    private ConcurrentLinkedQueue<WeakReference<Object[]>> references;

    /** A thread management MX bean */
    private final ThreadMXBean threadBean;

    /**
     * @return the singleton instance of this class
     */
    public static ThreadArrayCleaner getInstance() {
        if (instance == null) {
            createInstance();
        }

        return instance;
    }

    private static synchronized ThreadArrayCleaner createInstance() {
        if (instance == null) {
            instance = new ThreadArrayCleaner();
        }

        return instance;
    }

    private ThreadArrayCleaner() {
        references = new BoundedQueue<WeakReference<Object[]>>(500, ErrorSource.DEFAULT_SOURCE, strings[1],
                strings[0]);

        this.threadBean = ManagementFactory.getThreadMXBean();
        try {
            this.scheduledTask = AgentConfiguration.getScheduler().schedulePeriodic(
                    this, cleanIntervalSeconds, cleanIntervalSeconds, AgentTimeUnit.SECONDS);

        } catch (IllegalStateException e) {
            logger.error(e.toString(), e);
        }
    }

    /**
     * Adds an array to be cleaned.
     */
    public void register(Object[] data) {
        references.add(new WeakReference<Object[]>(data));
    }

    /**
     * Removes an array, together with all references whose array was collected.
     */
    public void unregister(Object[] data) {
        ArrayList<WeakReference<Object[]>> deletes = new ArrayList<WeakReference<Object[]>>();
        for (WeakReference<Object[]> ref : references) {
            Object[] curr = ref.get();
            if (curr == null || curr == data) {
                deletes.add(ref);
            }
        }
        for (WeakReference<Object[]> ref : deletes) {
            references.remove(ref);
        }
    }

    /**
     * Nulls the array entries of threads that are no longer alive
     */
    public void run() {
        Set<Long> liveIds = getLiveThreadIds();
        ArrayList<WeakReference<Object[]>> deletes = new ArrayList<WeakReference<Object[]>>();
        for (WeakReference<Object[]> ref : references) {
            Object[] data = ref.get();
            if (data == null) {
                deletes.add(ref);
            } else {
                for (int i = 0; i < data.length; i++) {
                    if (data[i] != null && !liveIds.contains((long) i)) {
                        data[i] = null;
                    }
                }
            }
        }

        // Clean up the weak references for all garbage-collected arrays
        for (WeakReference<Object[]> ref : deletes) {
            references.remove(ref);
        }
    }

    /**
     * @return A set of all the thread ids for all the currently executing threads.
     */
    private Set<Long> getLiveThreadIds() {
        Set<Long> live = new HashSet<Long>();
        for (long id : threadBean.getAllThreadIds()) {
            live.add(id);
        }
        return live;
    }

    /**
     * Cancels the current task and schedules the cleaning again with the given interval in seconds.
     */
    public synchronized void reschedule(long intervalSeconds) {
        scheduledTask.cancel(false);
        scheduledTask = AgentConfiguration.getScheduler().schedulePeriodic(
                this, intervalSeconds, intervalSeconds, AgentTimeUnit.SECONDS);
    }

    private static final String[] strings = {
        ThreadArrayCleaner.decodeString(""),
        ThreadArrayCleaner.decodeString(""),
        ThreadArrayCleaner.decodeString(""),
    };

    /** XOR-decodes an obfuscated string constant. */
    private static String decodeString(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 3;
                    break;
                case 1:
                    key = 8;
                    break;
                case 2:
                    key = 66;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 63;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
