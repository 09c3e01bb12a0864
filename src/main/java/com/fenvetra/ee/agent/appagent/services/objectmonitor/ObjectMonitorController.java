package com.fenvetra.ee.agent.appagent.services.objectmonitor;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.ContentDumper;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.MemoryOperationHandler;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The parts of the running object monitor: the memory operations (with the cache class tracker and the content
 * dumps), the custom memory structures, the instance counts and the registered method pairs and counters.
 */
public class ObjectMonitorController implements ObjectMonitorService {

    private final MemoryOperationHandler operations;
    private final StructureMonitor structureMonitor = new StructureMonitor();
    private final InstanceTracker instanceTracker = new InstanceTracker();
    private final PairRegistry pairRegistry = new PairRegistry();
    private final CounterRegistry counterRegistry = new CounterRegistry();

    public ObjectMonitorController(MemoryOperationHandler operations) {
        this.operations = operations;
    }

    public MemoryOperationHandler getCacheManager() {
        return operations;
    }

    public ContentDumper getMemoryMonitor() {
        return operations.getContentDumper();
    }

    public ContentDumper getTracker() {
        return operations.getContentDumper();
    }

    public StructureMonitor getCustomStructureMonitor() {
        return structureMonitor;
    }

    public InstanceTracker getInstanceTracker() {
        return instanceTracker;
    }

    public PairRegistry getPairRegistry() {
        return pairRegistry;
    }

    public CounterRegistry getCounterRegistry() {
        return counterRegistry;
    }

    public void start() {
        operations.enable();
    }

    public void stop() {
        operations.disable();
        structureMonitor.clear();
        instanceTracker.clear();
    }

    /**
     * The application's custom memory structures, registered when created, with the accesses to each.
     */
    public static final class StructureMonitor {

        private final Map<Object, AtomicLong> accesses = Collections.synchronizedMap(new WeakHashMap<Object, AtomicLong>());
        private final StructureRegistry registry = new StructureRegistry(this);

        public StructureRegistry getRegistry() {
            return registry;
        }

        public void track(Object structure) {
            if (structure != null && !accesses.containsKey(structure)) {
                accesses.put(structure, new AtomicLong());
            }
        }

        public void recordAccess(Object structure, int methodId) {
            if (structure == null) {
                return;
            }
            AtomicLong count = accesses.get(structure);
            if (count != null) {
                count.incrementAndGet();
            }
        }

        public int size() {
            return accesses.size();
        }

        void clear() {
            accesses.clear();
        }
    }

    /**
     * Registers the custom memory structures by the method that created them.
     */
    public static final class StructureRegistry {

        private final StructureMonitor monitor;

        StructureRegistry(StructureMonitor monitor) {
            this.monitor = monitor;
        }

        public void register(Object structure, int methodId) {
            if (structure != null) {
                monitor.track(structure);
            }
        }
    }

    /**
     * Counts the instances created of each class.
     */
    public static final class InstanceTracker {

        private final ConcurrentHashMap<String, AtomicLong> counts = new ConcurrentHashMap<String, AtomicLong>();

        public void trackInstance(Object instance, int methodId) {
            if (instance == null) {
                return;
            }
            String className = instance.getClass().getName();
            AtomicLong count = counts.get(className);
            if (count == null) {
                AtomicLong created = new AtomicLong();
                count = counts.putIfAbsent(className, created);
                if (count == null) {
                    count = created;
                }
            }
            count.incrementAndGet();
        }

        public long getCount(String className) {
            AtomicLong count = counts.get(className);
            return count == null ? 0 : count.get();
        }

        void clear() {
            counts.clear();
        }
    }

    /**
     * The configured class and method pairs whose calls are monitored.
     */
    public static final class PairRegistry {

        private final Set<String> pairs = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

        public void register(String className, String methodName) {
            pairs.add(className + '#' + methodName);
        }

        public boolean contains(String className, String methodName) {
            return pairs.contains(className + '#' + methodName);
        }
    }

    /**
     * The configured class and method counters, each with its size.
     */
    public static final class CounterRegistry {

        private final Map<String, Integer> sizes = new ConcurrentHashMap<String, Integer>();

        public void register(String className, String methodName, int size) {
            sizes.put(className + '#' + methodName, Integer.valueOf(size));
        }

        public Integer getSize(String className, String methodName) {
            return sizes.get(className + '#' + methodName);
        }
    }
}
