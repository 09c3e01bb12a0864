package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryObjectMonitor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MonitoredObject;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Dumps the content of monitored objects, as memory events for the controller: once when asked, periodically for
 * timed dumps, and until an expiry for expiring ones; also dumps the instances of the monitored classes at their
 * intervals.
 */
public class ContentDumper implements Runnable {

    private static final Logger LOG = Logger.getLogger(ContentDumper.class.getName());
    static final long DEFAULT_DURATION_MILLIS = 600000L;

    public static volatile int dumpLimit = 2048;

    private final MemoryObjectMonitor registry;
    private final Scheduler scheduler;
    private final AgentServices services;
    private final List<PendingOperation> pending = new CopyOnWriteArrayList<PendingOperation>();
    private final Map<Long, Long> timedDumps = new ConcurrentHashMap<Long, Long>();
    private final Map<Long, Long> expiringDumps = new ConcurrentHashMap<Long, Long>();
    private final Map<String, Long> classMonitors = new ConcurrentHashMap<String, Long>();
    private final Map<Long, AppAgentOperationStatus> statuses = new ConcurrentHashMap<Long, AppAgentOperationStatus>();
    private volatile int maxDumps = Integer.MAX_VALUE;
    private volatile int dumpCount;
    private volatile boolean enabled;
    private volatile ScheduledTask task;

    public ContentDumper(MemoryObjectMonitor registry, Scheduler scheduler, AgentServices services) {
        this.registry = registry;
        this.scheduler = scheduler;
        this.services = services;
    }

    public synchronized void enable() {
        enabled = true;
        if (task == null && scheduler != null) {
            task = scheduler.scheduleWithFixedDelay(this, 1L, 1L, AgentTimeUnit.SECONDS);
        }
    }

    public synchronized void disable() {
        enabled = false;
        if (task != null) {
            task.cancel(false);
            task = null;
        }
        clear();
        statuses.clear();
    }

    public void addOperation(PendingOperation operation) {
        pending.add(operation);
    }

    public void requestDump(long objectId, String reason, long delayMillis, long operationId) {
        addOperation(new PendingOperation(objectId, System.currentTimeMillis() + delayMillis, DEFAULT_DURATION_MILLIS,
                OperationInfo.OperationType.OBJECT_CONTENT_SUMMARY, operationId));
        if (LOG.isDebugEnabled()) {
            LOG.debug("Dump of object " + objectId + " requested: " + reason);
        }
    }

    public void scheduleTimedDump(long objectId, String reason, long periodMillis, long operationId) {
        timedDumps.put(Long.valueOf(objectId), Long.valueOf(periodMillis));
        requestDump(objectId, reason, periodMillis, operationId);
    }

    public void scheduleExpiringDump(long objectId, String reason, long expiryMillis, long operationId) {
        expiringDumps.put(Long.valueOf(objectId), Long.valueOf(System.currentTimeMillis() + expiryMillis));
        requestDump(objectId, reason, 0L, operationId);
    }

    public void refresh(long objectId, String reason, long delayMillis, long operationId) {
        requestDump(objectId, reason, delayMillis, operationId);
    }

    public void expire(long objectId, String reason, long expiryMillis, long operationId) {
        expiringDumps.put(Long.valueOf(objectId), Long.valueOf(System.currentTimeMillis() + expiryMillis));
    }

    /**
     * Requests a dump now of every object with a timed dump.
     */
    public void refresh() {
        for (Long objectId : timedDumps.keySet()) {
            requestDump(objectId.longValue(), "refresh", 0L, -1L);
        }
    }

    public void addClassMonitor(String className, String mode, int intervalSeconds) {
        classMonitors.put(className, Long.valueOf(intervalSeconds * 1000L));
        LOG.info("Monitoring the instances of " + className + " (" + mode + ") every " + intervalSeconds + " s");
    }

    public void setCounts(int count, int size) {
        maxDumps = count;
        dumpLimit = size;
    }

    public void resetCounters() {
        dumpCount = 0;
    }

    public void clear() {
        pending.clear();
        timedDumps.clear();
        expiringDumps.clear();
    }

    public void releaseObjects(Collection<Long> garbageIds) {
        for (PendingOperation operation : pending) {
            if (garbageIds.contains(Long.valueOf(operation.getObjectId()))) {
                pending.remove(operation);
                fail(operation);
            }
        }
        for (Long id : garbageIds) {
            timedDumps.remove(id);
            expiringDumps.remove(id);
        }
    }

    public Map<Long, AppAgentOperationStatus> getOperationStatuses() {
        Map<Long, AppAgentOperationStatus> copy = new HashMap<Long, AppAgentOperationStatus>(statuses);
        statuses.keySet().removeAll(copy.keySet());
        return copy;
    }

    public void run() {
        if (!enabled) {
            return;
        }
        long now = System.currentTimeMillis();
        List<PendingOperation> due = new ArrayList<PendingOperation>();
        for (PendingOperation operation : pending) {
            if (operation.isExpired(now)) {
                pending.remove(operation);
                fail(operation);
            } else if (operation.getStartTime() <= now) {
                pending.remove(operation);
                due.add(operation);
            }
        }
        for (PendingOperation operation : due) {
            dump(operation);
            Long period = timedDumps.get(Long.valueOf(operation.getObjectId()));
            if (period != null) {
                requestDump(operation.getObjectId(), "timed", period.longValue(), -1L);
            }
        }
        for (Iterator<Map.Entry<Long, Long>> it = expiringDumps.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Long, Long> e = it.next();
            if (e.getValue().longValue() <= now) {
                it.remove();
                timedDumps.remove(e.getKey());
            }
        }
        for (Map.Entry<String, Long> e : classMonitors.entrySet()) {
            Long classId = registry.getClassId(e.getKey());
            if (classId != null && !timedDumps.containsKey(classId)) {
                scheduleTimedDump(classId.longValue(), "class monitor", e.getValue().longValue(), -1L);
            }
        }
    }

    private void dump(PendingOperation operation) {
        MonitoredObject record = registry.findRecord(operation.getObjectId());
        Object object = record == null ? null : record.getObject();
        if (object == null || dumpCount >= maxDumps) {
            fail(operation);
            return;
        }
        dumpCount++;
        StringBuilder sb = new StringBuilder();
        sb.append(record.getClassName()).append(" #").append(operation.getObjectId());
        if (record.getSize() >= 0) {
            sb.append(" size ").append(record.getSize());
        }
        if (operation.getType() != OperationInfo.OperationType.DEEP_SIZE) {
            String content = String.valueOf(object);
            int limit = operation.getType() == OperationInfo.OperationType.OBJECT_CONTENT_SUMMARY
                    ? Math.min(dumpLimit, 256) : dumpLimit;
            sb.append(": ").append(content.length() > limit ? content.substring(0, limit) + "..." : content);
        }
        if (services != null) {
            services.send(EventType.MEMORY, sb.toString());
        } else {
            LOG.info(sb.toString());
        }
        if (operation.getOperationId() != -1) {
            statuses.put(Long.valueOf(operation.getOperationId()), AppAgentOperationStatus.SUCCESSFUL);
        }
    }

    private void fail(PendingOperation operation) {
        if (operation.getOperationId() != -1) {
            statuses.put(Long.valueOf(operation.getOperationId()), AppAgentOperationStatus.FAILED);
        }
    }
}
