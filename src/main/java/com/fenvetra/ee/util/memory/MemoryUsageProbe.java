package com.fenvetra.ee.util.memory;

public interface MemoryUsageProbe extends SizeCalculator {
    long sizeOf(Object target, String targetName, long maxSize);

    long measure(Object key, Object target, long maxSize);

    void setTracked(boolean tracked);

    void setExcludeStatic(boolean excludeStatic);

    void setExcludeFinal(boolean excludeFinal);

    void setVisitor(SizeVisitor visitor);

    void setFilter(ObjectFilter filter);

    void setArrayLimit(int arrayLimit);

    void setCollectionLimit(int collectionLimit);

    void setStringLimit(int stringLimit);

    void setCallDepth(int callDepth);

    void setTimeLimitInMins(int minutes);

    void setMaxAge(int maxAge);

    void setThreshold(int threshold);

    void setLimit(int limit);

    void setFloor(int floor);

    void setLimitCheckEnabled(boolean enabled);

    void setFloorCheckEnabled(boolean enabled);

    void addUsageListener(MemoryLogger listener);

    void addAlertListener(MemoryLogger listener);

    SizeAccumulator getSizeAccumulator();
}
