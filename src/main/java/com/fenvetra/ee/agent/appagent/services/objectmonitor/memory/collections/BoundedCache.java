package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tracked collections, weakly held and at most {@code capacity} of them; a sample includes those tracked for
 * at least the minimum age, and entries older than the maximum age are dropped.
 */
public class BoundedCache {

    private final long minAgeMillis;
    private final long maxAgeMillis;
    private final int capacity;
    private final Logger logger;
    private final Map<Integer, Entry> entries = new LinkedHashMap<Integer, Entry>();
    private int dropped;

    public BoundedCache(int minAgeSeconds, int maxAgeSeconds, int capacity, int flushInterval, Scheduler scheduler,
            Logger logger) {
        this.minAgeMillis = minAgeSeconds * 1000L;
        this.maxAgeMillis = maxAgeSeconds * 1000L;
        this.capacity = capacity;
        this.logger = logger;
    }

    public BoundedCache(int capacity) {
        this(0, Integer.MAX_VALUE / 1000, capacity, 0, null, null);
    }

    public synchronized void add(Object object) {
        if (object == null) {
            return;
        }
        Integer key = Integer.valueOf(System.identityHashCode(object));
        Entry existing = entries.get(key);
        if (existing != null && existing.ref.get() == object) {
            return;
        }
        if (entries.size() >= capacity) {
            purge();
            if (entries.size() >= capacity) {
                dropped++;
                return;
            }
        }
        entries.put(key, new Entry(object, System.currentTimeMillis()));
    }

    /**
     * Drops the entries whose object was collected or that are older than the maximum age.
     */
    public synchronized void purge() {
        long oldest = System.currentTimeMillis() - maxAgeMillis;
        for (Iterator<Entry> it = entries.values().iterator(); it.hasNext(); ) {
            Entry entry = it.next();
            if (entry.ref.get() == null || entry.added < oldest) {
                it.remove();
            }
        }
        if (dropped > 0 && logger != null) {
            logger.debug(dropped + " collections not tracked, the cache is full");
        }
        dropped = 0;
    }

    public synchronized ArrayList<ObjectSample> snapshot() {
        long now = System.currentTimeMillis();
        CacheLimits limits = CacheLimits.getInstance();
        ArrayList<ObjectSample> samples = new ArrayList<ObjectSample>();
        for (Entry entry : entries.values()) {
            if (samples.size() >= limits.getCopyLimit()) {
                break;
            }
            Object object = entry.ref.get();
            if (object != null && now - entry.added >= minAgeMillis) {
                samples.add(new ObjectSample(object, limits.getEntryLimit()));
            }
        }
        return samples;
    }

    public synchronized int size() {
        return entries.size();
    }

    public synchronized void clear() {
        entries.clear();
        dropped = 0;
    }

    private static final class Entry {

        final WeakReference<Object> ref;
        final long added;

        Entry(Object object, long added) {
            this.ref = new WeakReference<Object>(object);
            this.added = added;
        }
    }
}
