package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * The size of a tracked collection, map or array at one moment.
 */
public class ObjectSample {

    private final String className;
    private final int identity;
    private final int size;
    private final long timestamp;

    public ObjectSample(Object object, long timestamp) {
        this.className = object.getClass().getName();
        this.identity = System.identityHashCode(object);
        this.size = sizeOf(object);
        this.timestamp = timestamp;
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

    public String getClassName() {
        return className;
    }

    public int getIdentity() {
        return identity;
    }

    public int getSize() {
        return size;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return className + "@" + Integer.toHexString(identity) + " size " + size;
    }
}
