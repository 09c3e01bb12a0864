package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The recently used keys, oldest first; a caller locks it to add a key and evict the eldest as one step.
 */
public class MBeanManager<K, V> {

    private final LinkedHashMap<K, V> entries = new LinkedHashMap<K, V>(16, 0.75f, true);
    private final ReentrantLock lock = new ReentrantLock();

    public V put(K key, V value) {
        lock.lock();
        try {
            return entries.put(key, value);
        } finally {
            lock.unlock();
        }
    }

    public int size() {
        lock.lock();
        try {
            return entries.size();
        } finally {
            lock.unlock();
        }
    }

    public K pollEldestKey() {
        lock.lock();
        try {
            Iterator<K> it = entries.keySet().iterator();
            if (!it.hasNext()) {
                return null;
            }
            K eldest = it.next();
            it.remove();
            return eldest;
        } finally {
            lock.unlock();
        }
    }

    public void setLocked(boolean locked) {
        if (locked) {
            lock.lock();
        } else if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    public void unlock() {
        setLocked(false);
    }
}
