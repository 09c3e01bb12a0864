package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.util.reflect.ReflectionAccessException;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A thread local whose values can be cleared for all threads at once and handed on to another thread.
 */
public class ThreadLocalStore<T> extends ThreadLocal<T> {
    private final ThreadLocal<Holder<T>> holders = new ThreadLocal<Holder<T>>();
    private final Map<Thread, Holder<T>> registry = Collections.synchronizedMap(new WeakHashMap<Thread, Holder<T>>());

    static final class Holder<T> {
        volatile T value;
        volatile boolean initialized;
    }

    private Holder<T> holder() {
        Holder<T> holder = holders.get();
        if (holder == null) {
            Thread current = Thread.currentThread();
            synchronized (registry) {
                holder = registry.get(current);
                if (holder == null) {
                    holder = new Holder<T>();
                    registry.put(current, holder);
                }
            }
            holders.set(holder);
        }
        return holder;
    }

    public T get() {
        Holder<T> holder = holder();
        if (!holder.initialized) {
            holder.value = initialValue();
            holder.initialized = true;
        }
        return holder.value;
    }

    public void set(T value) {
        Holder<T> holder = holder();
        holder.value = value;
        holder.initialized = true;
    }

    public void remove() {
        Holder<T> holder = holders.get();
        if (holder != null) {
            holders.remove();
            registry.remove(Thread.currentThread());
            holder.value = null;
            holder.initialized = false;
        }
    }

    /**
     * Gives the target thread the value the calling thread holds.
     */
    public void attachTo(Thread target) {
        T value = get();
        synchronized (registry) {
            Holder<T> holder = registry.get(target);
            if (holder == null) {
                holder = new Holder<T>();
                registry.put(target, holder);
            }
            holder.value = value;
            holder.initialized = true;
        }
    }

    public void clearAll() throws ReflectionException2 {
        List<Holder<T>> all;
        synchronized (registry) {
            all = new ArrayList<Holder<T>>(registry.values());
        }
        for (Holder<T> holder : all) {
            holder.value = null;
            holder.initialized = false;
        }
    }

    public void purge() throws ReflectionAccessException {
        clearAll();
    }
}
