package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryObjectMonitor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MonitoredObject;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks the objects whose deep size the controller asked for, while their operations last: the objects that
 * their constructors return are registered meanwhile; when an operation's time is up the object is measured.
 */
public class TrackedObjectSampler {

    private static final Logger LOG = Logger.getLogger(TrackedObjectSampler.class.getName());

    private final MemoryObjectMonitor registry;
    private final InstrumentationContext instrumentation;
    private final Map<Long, PendingOperation> tracked = new ConcurrentHashMap<Long, PendingOperation>();
    private final Map<Long, AppAgentOperationStatus> statuses = new ConcurrentHashMap<Long, AppAgentOperationStatus>();
    private volatile boolean enabled = true;

    public TrackedObjectSampler(MemoryObjectMonitor registry, InstrumentationContext instrumentation, Scheduler scheduler) {
        this.registry = registry;
        this.instrumentation = instrumentation;
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
        tracked.clear();
        statuses.clear();
    }

    public void addOperations(Collection<PendingOperation> operations) {
        if (!enabled) {
            return;
        }
        for (PendingOperation operation : operations) {
            tracked.put(Long.valueOf(operation.getObjectId()), operation);
        }
    }

    public boolean isTracked(Long objectId) {
        PendingOperation operation = objectId == null ? null : tracked.get(objectId);
        return operation != null && !operation.isExpired(System.currentTimeMillis());
    }

    public void releaseObjects(Collection<Long> garbageIds) {
        for (Long id : garbageIds) {
            PendingOperation operation = tracked.remove(id);
            if (operation != null && operation.getOperationId() != -1) {
                statuses.put(Long.valueOf(operation.getOperationId()), AppAgentOperationStatus.FAILED);
            }
        }
    }

    public Map<Long, AppAgentOperationStatus> getOperationStatuses() {
        long now = System.currentTimeMillis();
        for (Iterator<PendingOperation> it = tracked.values().iterator(); it.hasNext(); ) {
            PendingOperation operation = it.next();
            if (operation.isExpired(now)) {
                it.remove();
                long size = measure(operation.getObjectId());
                if (operation.getOperationId() != -1) {
                    statuses.put(Long.valueOf(operation.getOperationId()),
                            size >= 0 ? AppAgentOperationStatus.SUCCESSFUL : AppAgentOperationStatus.FAILED);
                }
            }
        }
        Map<Long, AppAgentOperationStatus> copy = new HashMap<Long, AppAgentOperationStatus>(statuses);
        statuses.clear();
        return copy;
    }

    /**
     * The deep size of a tracked object, by its size calculator, else the shallow size that the JVM gives; -1 when
     * the object is gone.
     */
    private long measure(long objectId) {
        MonitoredObject record = registry.findRecord(objectId);
        Object object = record == null ? null : record.getObject();
        if (object == null) {
            return -1L;
        }
        long size = record.getSizeCalculator() != null ? record.getSizeCalculator().sizeOf(object)
                : instrumentation.getInstrumentation().getObjectSize(object);
        LOG.info(record.getClassName() + " #" + objectId + " size " + size);
        return size;
    }
}
