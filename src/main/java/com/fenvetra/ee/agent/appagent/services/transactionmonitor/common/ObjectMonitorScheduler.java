package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.CacheMonitor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryObjectMonitor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.InstanceCountManager;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.controller.api.dto.AccessorTarget;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Tracks the accessors that memory operations ask for, each for a limited
 * time: classes get their instances counted, cache accessors of monitored
 * objects get their cache interceptors; a periodic task removes the tracking
 * whose time is up and reports the operation that asked for it done.
 * Accesses to tracked objects are counted by object id.
 */
public class ObjectMonitorScheduler {
    private static final Logger LOG = Logger.getLogger(ObjectMonitorScheduler.class.getName());
    private static final long EXPIRY_CHECK_SECONDS = 60L;

    private final Scheduler scheduler;
    private final InstanceCountManager instanceCounts;
    private final CacheMonitor cacheMonitor;
    private final Map<AccessorTarget, Long> trackedUntil = new ConcurrentHashMap<AccessorTarget, Long>();
    private final ConcurrentHashMap<Long, AtomicLong> accessCounts = new ConcurrentHashMap<Long, AtomicLong>();
    private final Map<Long, AppAgentOperationStatus> statuses = new ConcurrentHashMap<Long, AppAgentOperationStatus>();
    private volatile boolean enabled;
    private volatile ScheduledTask expiryTask;

    public ObjectMonitorScheduler(Scheduler scheduler, AgentServices agentServices, InstanceCountManager instanceCounts,
                                  MemoryObjectMonitor objectRegistry, CacheMonitor cacheMonitor,
                                  InstrumentationContext instrumentationContext) {
        this.scheduler = scheduler;
        this.instanceCounts = instanceCounts;
        this.cacheMonitor = cacheMonitor;
    }

    public synchronized void enable() {
        if (this.enabled) {
            return;
        }
        this.enabled = true;
        if (this.scheduler != null) {
            this.expiryTask = this.scheduler.schedulePeriodic(new Runnable() {
                public void run() {
                    expireTracking(System.currentTimeMillis());
                }
            }, EXPIRY_CHECK_SECONDS, EXPIRY_CHECK_SECONDS, AgentTimeUnit.SECONDS);
        }
    }

    public synchronized void disable() {
        this.enabled = false;
        if (this.expiryTask != null) {
            this.expiryTask.cancel(false);
            this.expiryTask = null;
        }
        stopTracking();
    }

    public void addTrackedMethods(Map<AccessorTarget, Integer> timeouts) {
        if (!this.enabled || timeouts == null || timeouts.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        Set<String> classes = new HashSet<String>();
        Set<Long> objects = new HashSet<Long>();
        for (Map.Entry<AccessorTarget, Integer> entry : timeouts.entrySet()) {
            AccessorTarget target = entry.getKey();
            if (this.trackedUntil.put(target, now + Math.max(0, entry.getValue())) == null) {
                collect(target, classes, objects);
            }
        }
        install(classes, objects);
    }

    public void recordAccess(long objectId) {
        if (!this.enabled) {
            return;
        }
        AtomicLong count = this.accessCounts.get(objectId);
        if (count == null) {
            AtomicLong created = new AtomicLong();
            count = this.accessCounts.putIfAbsent(objectId, created);
            if (count == null) {
                count = created;
            }
        }
        count.incrementAndGet();
    }

    public Map<Long, AppAgentOperationStatus> getOperationStatuses() {
        Map<Long, AppAgentOperationStatus> copy = new HashMap<Long, AppAgentOperationStatus>(this.statuses);
        this.statuses.keySet().removeAll(copy.keySet());
        return copy;
    }

    public void resetTracking() {
        this.accessCounts.clear();
    }

    public void stopTracking() {
        Set<String> classes = new HashSet<String>();
        Set<Long> objects = new HashSet<Long>();
        for (AccessorTarget target : this.trackedUntil.keySet()) {
            collect(target, classes, objects);
        }
        this.trackedUntil.clear();
        uninstall(classes, objects);
    }

    public void clearTracking() {
        stopTracking();
        resetTracking();
    }

    void expireTracking(long now) {
        Set<String> classes = new HashSet<String>();
        Set<Long> objects = new HashSet<Long>();
        for (Iterator<Map.Entry<AccessorTarget, Long>> it = this.trackedUntil.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<AccessorTarget, Long> entry = it.next();
            if (entry.getValue() <= now) {
                collect(entry.getKey(), classes, objects);
                it.remove();
                if (entry.getKey().getSourceId() > 0L) {
                    this.statuses.put(entry.getKey().getSourceId(), AppAgentOperationStatus.SUCCESSFUL);
                }
            }
        }
        uninstall(classes, objects);
    }

    private static void collect(AccessorTarget target, Set<String> classes, Set<Long> objects) {
        if (target.getTargetType() != null) {
            objects.add(target.getObjectId());
        } else if (target.getClassName() != null) {
            classes.add(target.getClassName());
        }
    }

    private void install(Set<String> classes, Set<Long> objects) {
        if (!classes.isEmpty() && this.instanceCounts != null) {
            this.instanceCounts.install(classes);
        }
        if (!objects.isEmpty() && this.cacheMonitor != null) {
            this.cacheMonitor.addCacheInterceptors(objects);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Tracking classes " + classes + " and objects " + objects);
        }
    }

    private void uninstall(Set<String> classes, Set<Long> objects) {
        if (!classes.isEmpty() && this.instanceCounts != null) {
            this.instanceCounts.uninstall(classes);
        }
        if (!objects.isEmpty() && this.cacheMonitor != null) {
            this.cacheMonitor.removeCacheInterceptors(objects);
        }
    }
}
