package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryObjectMonitor;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.util.spi.Scheduler;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks the objects whose deep size the controller asked for, while their operations last: the objects that
 * their constructors return are registered meanwhile; when an operation's time is up it counts as done.
 */
public class TrackedObjectSampler {

    private final MemoryObjectMonitor registry;
    private final Map<Long, PendingOperation> tracked = new ConcurrentHashMap<Long, PendingOperation>();
    private final Map<Long, AppAgentOperationStatus> statuses = new ConcurrentHashMap<Long, AppAgentOperationStatus>();
    private volatile boolean enabled = true;

    public TrackedObjectSampler(MemoryObjectMonitor registry, InstrumentationContext instrumentation, Scheduler scheduler) {
        this.registry = registry;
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
                if (operation.getOperationId() != -1) {
                    statuses.put(Long.valueOf(operation.getOperationId()),
                            registry.isRegistered(operation.getObjectId()) ? AppAgentOperationStatus.SUCCESSFUL
                                    : AppAgentOperationStatus.FAILED);
                }
            }
        }
        Map<Long, AppAgentOperationStatus> copy = new HashMap<Long, AppAgentOperationStatus>(statuses);
        statuses.clear();
        return copy;
    }
}
