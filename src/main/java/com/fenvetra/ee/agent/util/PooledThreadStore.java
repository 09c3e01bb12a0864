package com.fenvetra.ee.agent.util;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Per-thread data of a type, kept for at most a number of threads at a time.
 */
public class PooledThreadStore<T> {
    private final Class<T> type;
    private final int limit;
    private final Map<Thread, T> data = Collections.synchronizedMap(new WeakHashMap<Thread, T>());

    public PooledThreadStore(Class<T> type, int limit) {
        this.type = type;
        this.limit = limit;
    }

    public T get(Thread thread) {
        return data.get(thread);
    }

    public boolean put(Thread thread, T value) {
        synchronized (data) {
            if (!data.containsKey(thread) && data.size() >= limit) {
                return false;
            }
            data.put(thread, value);
            return true;
        }
    }

    public int size() {
        return data.size();
    }

    public void clear() {
        data.clear();
    }
}
