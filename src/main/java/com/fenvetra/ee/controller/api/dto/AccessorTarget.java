package com.fenvetra.ee.controller.api.dto;

public class AccessorTarget implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private ActivityTraceTargetType targetType;
    private long objectId;
    private String className;
    private String methodName;
    private long sourceId;

    public ActivityTraceTargetType getTargetType() {
        return this.targetType;
    }

    public long getObjectId() {
        return this.objectId;
    }

    public String getClassName() {
        return this.className;
    }

    public long getSourceId() {
        return this.sourceId;
    }

    public AccessorTarget(ActivityTraceTargetType targetType, long objectId, String className, long sourceId) {
        this.targetType = targetType;
        this.objectId = objectId;
        this.className = className;
        this.methodName = null;
        this.sourceId = sourceId;
    }

    public AccessorTarget(String className, String methodName) {
        this.targetType = null;
        this.objectId = 0L;
        this.className = className;
        this.methodName = methodName;
        this.sourceId = 0L;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AccessorTarget)) {
            return false;
        }
        AccessorTarget that = (AccessorTarget) o;
        return this.targetType == that.targetType && this.objectId == that.objectId && this.sourceId == that.sourceId
                && java.util.Objects.equals(this.className, that.className) && java.util.Objects.equals(this.methodName, that.methodName);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(this.targetType, this.objectId, this.className, this.methodName, this.sourceId);
    }

    @Override
    public String toString() {
        return (this.targetType == null ? "" : this.targetType + ":") + this.className + (this.methodName == null ? "" : "." + this.methodName);
    }
}
