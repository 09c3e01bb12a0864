package com.fenvetra.ee.util.memory;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sizes an object graph by walking its references, within limits of depth, time and total size.
 */
public class AdvancedMemoryCalculator extends AbstractObjectSizer {
    static final int REFERENCE_SIZE = 8;
    static final int HEADER_SIZE = 16;

    private final List<MemoryLogger> usageListeners = new CopyOnWriteArrayList<MemoryLogger>();
    private final List<MemoryLogger> alertListeners = new CopyOnWriteArrayList<MemoryLogger>();
    private final Map<Class<?>, Field[]> fieldCache = Collections.synchronizedMap(new IdentityHashMap<Class<?>, Field[]>());
    private volatile Set<String> excludedClasses = Collections.emptySet();
    private volatile Set<String> excludedMethods = Collections.emptySet();
    private volatile boolean deep = true;
    private volatile boolean tracked;
    private volatile int callDepth = DEFAULT_DEPTH;
    private volatile long timeLimitMillis;
    private volatile int maxAge;
    private volatile int threshold;
    private volatile int limit;
    private volatile int floor;
    private volatile boolean limitCheckEnabled;
    private volatile boolean floorCheckEnabled;

    public AdvancedMemoryCalculator(Instrumentation instrumentation, AgentLogger logger) {
        super(instrumentation, logger);
    }

    public void setDeep(boolean deep) {
        this.deep = deep;
    }

    public void setExcludedClasses(Set<String> names) {
        this.excludedClasses = names == null ? Collections.<String>emptySet() : new HashSet<String>(names);
    }

    public void setExcludedMethods(Set<String> names) {
        this.excludedMethods = names == null ? Collections.<String>emptySet() : new HashSet<String>(names);
    }

    public void setTracked(boolean tracked) {
        this.tracked = tracked;
    }

    public void setCallDepth(int callDepth) {
        this.callDepth = callDepth;
    }

    public void setTimeLimitInMins(int minutes) {
        this.timeLimitMillis = minutes * 60L * 1000L;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }

    public void setLimitCheckEnabled(boolean enabled) {
        this.limitCheckEnabled = enabled;
    }

    public void setFloorCheckEnabled(boolean enabled) {
        this.floorCheckEnabled = enabled;
    }

    public void addUsageListener(MemoryLogger listener) {
        usageListeners.add(listener);
    }

    public void addAlertListener(MemoryLogger listener) {
        alertListeners.add(listener);
    }

    public long measure(Object key, Object target, long maxSize) {
        long size = sizeOf(target, target == null ? null : target.getClass().getName(), maxSize);
        for (MemoryLogger l : usageListeners) {
            l.onUsage(key, size, tracked);
        }
        if (limitCheckEnabled && limit > 0 && size > limit) {
            for (MemoryLogger l : alertListeners) {
                l.onAlert(key, size, limit);
            }
        }
        if (floorCheckEnabled && size < floor) {
            for (MemoryLogger l : alertListeners) {
                l.onAlert(key, size, floor);
            }
        }
        return size;
    }

    public long measure(Object target) {
        return sizeOf(target);
    }

    protected long computeSize() {
        long deadline = timeLimitMillis > 0 ? System.currentTimeMillis() + timeLimitMillis : Long.MAX_VALUE;
        IdentityHashMap<Object, Boolean> seen = new IdentityHashMap<Object, Boolean>();
        Deque<Object[]> pending = new ArrayDeque<Object[]>();
        pending.push(new Object[]{target, Integer.valueOf(0)});
        long total = 0L;
        while (!pending.isEmpty()) {
            Object[] item = pending.pop();
            Object current = item[0];
            int depth = ((Integer) item[1]).intValue();
            if (current == null || seen.put(current, Boolean.TRUE) != null || isExcluded(current)) {
                continue;
            }
            long size = shallowSize(current) + containerSlots(current);
            total += size;
            if (visitor != null) {
                visitor.visit(current, size);
            }
            if ((maxSize > 0 && total >= maxSize) || System.currentTimeMillis() > deadline) {
                break;
            }
            if (!deep || depth >= callDepth) {
                continue;
            }
            pushChildren(current, depth + 1, pending);
        }
        return total;
    }

    private boolean isExcluded(Object o) {
        if (o instanceof Class || o instanceof ClassLoader || o instanceof Thread) {
            return true;
        }
        if (filter != null && !filter.accept(o)) {
            return true;
        }
        return excludedClasses.contains(o.getClass().getName());
    }

    private void pushChildren(Object current, int depth, Deque<Object[]> pending) {
        Class<?> type = current.getClass();
        if (type.isArray()) {
            if (type.getComponentType().isPrimitive()) {
                return;
            }
            int n = Math.min(Array.getLength(current), arrayLimit);
            for (int i = 0; i < n; i++) {
                pending.push(new Object[]{Array.get(current, i), Integer.valueOf(depth)});
            }
            return;
        }
        if (isClosedContainer(current)) {
            int n = 0;
            Iterable<?> elements = current instanceof Map ? ((Map<?, ?>) current).entrySet() : (Iterable<?>) current;
            for (Object element : elements) {
                if (n++ >= collectionLimit) {
                    break;
                }
                if (element instanceof Map.Entry) {
                    pending.push(new Object[]{((Map.Entry<?, ?>) element).getKey(), Integer.valueOf(depth)});
                    pending.push(new Object[]{((Map.Entry<?, ?>) element).getValue(), Integer.valueOf(depth)});
                } else {
                    pending.push(new Object[]{element, Integer.valueOf(depth)});
                }
            }
            return;
        }
        for (Field f : fieldsOf(type)) {
            try {
                pending.push(new Object[]{f.get(current), Integer.valueOf(depth)});
            } catch (IllegalAccessException e) {
                if (debugEnabled) {
                    logger.debug(f.toString(), e);
                }
            }
        }
    }

    /**
     * A JDK collection or map, whose internals cannot be read reflectively: it is walked through its public API.
     */
    private static boolean isClosedContainer(Object o) {
        return (o instanceof Collection || o instanceof Map) && o.getClass().getName().startsWith("java.");
    }

    private long containerSlots(Object o) {
        if (!isClosedContainer(o)) {
            return 0L;
        }
        int size = o instanceof Map ? ((Map<?, ?>) o).size() : ((Collection<?>) o).size();
        return (long) Math.min(size, collectionLimit) * REFERENCE_SIZE * (o instanceof Map ? 4 : 1);
    }

    private Field[] fieldsOf(Class<?> type) {
        Field[] cached = fieldCache.get(type);
        if (cached != null) {
            return cached;
        }
        List<Field> result = new ArrayList<Field>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || f.getType().isPrimitive() || (excludeFinal && Modifier.isFinal(m))) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    result.add(f);
                } catch (RuntimeException e) {
                    // a field of a module that is not open cannot be followed
                }
            }
        }
        Field[] fields = result.toArray(new Field[result.size()]);
        fieldCache.put(type, fields);
        return fields;
    }

    private long shallowSize(Object o) {
        if (instrumentation != null) {
            return instrumentation.getObjectSize(o);
        }
        Class<?> type = o.getClass();
        if (type.isArray()) {
            Class<?> component = type.getComponentType();
            int element = component == long.class || component == double.class ? 8
                    : component == int.class || component == float.class ? 4
                    : component == short.class || component == char.class ? 2
                    : component == byte.class || component == boolean.class ? 1 : REFERENCE_SIZE;
            return align(HEADER_SIZE + (long) Array.getLength(o) * element);
        }
        long size = HEADER_SIZE;
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    size += f.getType() == long.class || f.getType() == double.class ? 8 : f.getType().isPrimitive() ? 4
                            : REFERENCE_SIZE;
                }
            }
        }
        return align(size);
    }

    private static long align(long size) {
        return (size + 7) & ~7L;
    }
}
