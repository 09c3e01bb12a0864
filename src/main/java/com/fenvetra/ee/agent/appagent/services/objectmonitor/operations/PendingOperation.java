package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

import com.fenvetra.util.org.apache.log4j.Level;

/**
 * An operation waiting to be carried out: on an object (from its start time, until its duration ran out) or on
 * a logger's level (restored to the original level once the duration ran out).
 */
public class PendingOperation {

    private final long objectId;
    private final long startTime;
    private final long duration;
    private final OperationInfo.OperationType type;
    private final long operationId;
    private final String loggerName;
    private final Level originalLevel;
    private volatile boolean completed;

    public PendingOperation(long objectId, long startTime, long duration, OperationInfo.OperationType type,
            long operationId) {
        this(objectId, startTime, duration, type, operationId, null, null);
    }

    public PendingOperation(long operationId, String loggerName, Level originalLevel, long startTime, long duration) {
        this(-1L, startTime, duration, null, operationId, loggerName, originalLevel);
    }

    private PendingOperation(long objectId, long startTime, long duration, OperationInfo.OperationType type,
            long operationId, String loggerName, Level originalLevel) {
        this.objectId = objectId;
        this.startTime = startTime;
        this.duration = duration;
        this.type = type;
        this.operationId = operationId;
        this.loggerName = loggerName;
        this.originalLevel = originalLevel;
    }

    public long getObjectId() {
        return objectId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isExpired(long now) {
        return now >= startTime + duration;
    }

    public OperationInfo.OperationType getType() {
        return type;
    }

    public long getOperationId() {
        return operationId;
    }

    public String getLoggerName() {
        return loggerName;
    }

    public Level getOriginalLevel() {
        return originalLevel;
    }

    public boolean isCompleted() {
        return completed;
    }

    @Override
    public String toString() {
        return (type != null ? type + " of object " + objectId : "level of " + loggerName) + " (operation " + operationId + ")";
    }
}
