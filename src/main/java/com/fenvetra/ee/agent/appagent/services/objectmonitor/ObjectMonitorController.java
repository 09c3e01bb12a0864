package com.fenvetra.ee.agent.appagent.services.objectmonitor;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.ContentDumper;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.MemoryOperationHandler;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The parts of the running object monitor: the memory operations (with the cache class tracker and the content
 * dumps), the custom memory structures, the instance counts and the registered method pairs and counters; while
 * started, it reports the instance counts and the structures' accesses as memory events.
 */
public class ObjectMonitorController implements ObjectMonitorService, Runnable {

    static final int REPORT_INTERVAL_SECONDS = 60;

    private final MemoryOperationHandler operations;
    private final Scheduler scheduler;
    private final AgentServices services;
    private ScheduledTask reportTask;
    private final StructureMonitor structureMonitor = new StructureMonitor();
    private final InstanceTracker instanceTracker = new InstanceTracker();
    private final PairRegistry pairRegistry = new PairRegistry();
    private final CounterRegistry counterRegistry = new CounterRegistry();

    public ObjectMonitorController(MemoryOperationHandler operations, Scheduler scheduler, AgentServices services) {
        this.operations = operations;
        this.scheduler = scheduler;
        this.services = services;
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

    public synchronized void start() {
        operations.enable();
        if (reportTask == null) {
            reportTask = scheduler.scheduleAtFixedRate(this, REPORT_INTERVAL_SECONDS, REPORT_INTERVAL_SECONDS,
                    AgentTimeUnit.SECONDS);
        }
    }

    /**
     * Reports the instances created of each class, the accesses to the custom memory structures and the
     * registered method pairs and counters.
     */
    public void run() {
        if ((structureMonitor.size() > 0 || !instanceTracker.counts.isEmpty() || !pairRegistry.pairs.isEmpty()
                || !counterRegistry.sizes.isEmpty()) && services.shouldReport("object-counts")) {
            services.send(EventType.MEMORY, "Instances created: " + instanceTracker.counts + "; custom structures: "
                    + structureMonitor.size() + ", accesses: " + structureMonitor.accessCount() + "; method pairs: "
                    + pairRegistry.pairs + "; counters: " + counterRegistry.sizes);
        }
    }

    public synchronized void stop() {
        if (reportTask != null) {
            reportTask.cancel(false);
            reportTask = null;
        }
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

        long accessCount() {
            long total = 0;
            synchronized (accesses) {
                for (AtomicLong count : accesses.values()) {
                    total += count.get();
                }
            }
            return total;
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
    }

    /**
     * The configured class and method counters, each with its size.
     */
    public static final class CounterRegistry {

        private final Map<String, Integer> sizes = new ConcurrentHashMap<String, Integer>();

        public void register(String className, String methodName, int size) {
            sizes.put(className + '#' + methodName, Integer.valueOf(size));
        }
    }
}
