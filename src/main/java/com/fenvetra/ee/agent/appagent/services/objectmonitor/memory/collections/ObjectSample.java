package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The size of a tracked collection, map or array at one moment, with a copy of at most {@code entryLimit} of its
 * entries.
 */
public class ObjectSample {

    private final String className;
    private final int identity;
    private final int size;
    private final List<String> entries = new ArrayList<String>();

    public ObjectSample(Object object, int entryLimit) {
        this.className = object.getClass().getName();
        this.identity = System.identityHashCode(object);
        this.size = sizeOf(object);
        copyEntries(object, entryLimit);
    }

    static int sizeOf(Object object) {
        if (object instanceof Collection) {
            return ((Collection<?>) object).size();
        }
        if (object instanceof Map) {
            return ((Map<?, ?>) object).size();
        }
        if (object.getClass().isArray()) {
            return Array.getLength(object);
        }
        return -1;
    }

    private void copyEntries(Object object, int entryLimit) {
        try {
            if (object instanceof Map) {
                object = ((Map<?, ?>) object).entrySet();
            }
            if (object instanceof Collection) {
                for (Object entry : (Collection<?>) object) {
                    if (entries.size() >= entryLimit) {
                        return;
                    }
                    entries.add(String.valueOf(entry));
                }
            } else if (object.getClass().isArray()) {
                for (int i = 0; i < size && i < entryLimit; i++) {
                    entries.add(String.valueOf(Array.get(object, i)));
                }
            }
        } catch (RuntimeException concurrentChange) {
        }
    }

    @Override
    public String toString() {
        return className + "@" + Integer.toHexString(identity) + " size " + size + " " + entries;
    }
}
